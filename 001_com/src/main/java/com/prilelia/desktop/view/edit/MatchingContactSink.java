/*
 * Lets a caller add T2 items derived from a contact to a target list, given a search string.
 */
package com.prilelia.desktop.view.edit;

import com.prilelia.desktop.view.contacts.ContactDetails;

import java.util.List;

public interface MatchingContactSink<T2> {
	void addMatchingContactObjects(ContactDetails contact, List<T2> targetList, String first);
}
