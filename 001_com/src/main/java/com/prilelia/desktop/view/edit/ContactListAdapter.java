/*
 * Declares how a contact list shows items of type T by name, turns contact details into T2 items,
 * matches them against search text, delivers loaded items through a callback and searches
 * contacts.
 */
package com.prilelia.desktop.view.edit;

import com.prilelia.desktop.foundation.ResultCallback;
import com.prilelia.desktop.view.contacts.ContactDetails;

import java.util.List;

public interface ContactListAdapter<T, T2> extends MatchingContactSink<T2> {

	String toDisplayName(T item);
	
	T2 toItem(ContactDetails contact);
	
	boolean matchesItem(final String searchFirst, final T2 item);
	
	void loadItem(final ContactDetails contact, final ResultCallback<T2> r);
	
	List<ContactDetails> searchContacts(final String search);
}
