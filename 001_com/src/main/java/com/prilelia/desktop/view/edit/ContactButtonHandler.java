/*
 * Forwards the button's action event to its owning picker button, which then opens the contact
 * selection dialog.
 */
package com.prilelia.desktop.view.edit;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

final class ContactButtonHandler implements EventHandler<ActionEvent> {
	private ContactPickerButton owner;

	ContactButtonHandler(ContactPickerButton owner) {
		this.owner = owner;
	}

	@Override
	public final void handle(ActionEvent e) {
		owner.showContactDialog();
	}

}
