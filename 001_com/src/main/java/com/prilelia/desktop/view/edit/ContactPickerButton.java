/*
 * Wraps an input node together with a contact button. Pressing the button opens a contact list
 * dialog. Picking a contact hides that dialog and hands the contact to the selection listener. The
 * layout context supplies the localized strings and is also passed to the list view.
 */
package com.prilelia.desktop.view.edit;

import com.prilelia.desktop.model.EventDisplayHelper;
import com.prilelia.desktop.model.db.NodeColorBinding;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.view.contacts.ContactListView;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

public final class ContactPickerButton {

	/**
	 * Package-visible so code in this package can place the wrapped input and button instead of
	 * the bare input.
	 */
	final HBox container;
	private LayoutContext layout;
	private final ContactSelectionListener2 listener;

	public ContactPickerButton(Node input, LayoutContext layout,
			ContactSelectionListener2 listener) {
		this.layout = layout;
		this.listener = listener;

		Button btnInsertContact = new Button();
		ImageView contactImage = EventDisplayHelper
				.createUnadjustedIcon("contact.png");
		contactImage.setFitWidth(20);
		contactImage.setFitHeight(14);
		btnInsertContact.setGraphic(contactImage);
		btnInsertContact.setTooltip(new Tooltip(layout.bundle
				.getString("editinsertcontactlocation")));
		btnInsertContact.setOnAction(new ContactButtonHandler(this));

		this.container = DialogUtils.wrapWithButton(input, btnInsertContact);
	}

	public final void showContactDialog() {
		final ContactListView contactListView = new ContactListView(layout,
				new NodeColorBinding());
		// The listener is registered before the dialog opens, so the first pick already triggers
		// it. Any change in the selection closes the dialog's window and reports the item that is
		// now selected.
		contactListView.listViewContacts.getSelectionModel().getSelectedItems()
				.addListener((ListChangeListener) c -> {
					contactListView.listViewContacts.getScene().getWindow().hide();
					listener.contactSelected(contactListView.listViewContacts
							.getSelectionModel().getSelectedItem());

				});
		DialogUtils.showNodeDialog(layout.bundle.getString("contacts"), contactListView, 400, 600, true, null, null);
		// Deferred to a later run on the FX thread, so the request comes after the dialog has been
		// set up and typing can start in the search field.
		Platform.runLater(() -> contactListView.tfSearch.requestFocus());
	}
}
