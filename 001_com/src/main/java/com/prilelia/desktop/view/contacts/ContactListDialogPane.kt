/*
 * Stacks one ContactListItem per contact, in list order, at a preferred width of 500; -1 is
 * Region.USE_COMPUTED_SIZE, so the height follows the children.
 */
package com.prilelia.desktop.view.contacts

import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.view.modularlayout.LayoutContext
import javafx.scene.layout.VBox

/**
 * ContactList dialog
 */
class ContactListDialogPane(contacts: List<Contact>, programSettings: LayoutContext) : VBox() {
    init {
        prefWidth = 500.0
        prefHeight = -1.0
        contacts.forEach { contact ->
            children.add(ContactListItem(contact, programSettings))
        }
    }
}
