/*
 * Callback that receives the contact picked from a contact list.
 */
package com.prilelia.desktop.view.edit;

import com.prilelia.desktop.model.db.Contact;

public interface ContactSelectionListener2 {
	public void contactSelected(Contact contact);
}
