package com.prilelia.desktop.view.contacts

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.network.contacts.ContactManager
import javafx.scene.control.ListCell
import javafx.scene.image.ImageView
import org.apache.commons.lang.StringUtils

/**
 * A cell for displaying contacts.
 * @see ContactDetails
 */
internal class ContactListCell : ListCell<ContactDetails>() {
    /**
     * Called when updating the cell contents. Shows the contact's name and photo, or an unknown person placeholder image if there is no photo. Clears the cell when it is empty.
     */
    override fun updateItem(contact: ContactDetails?, empty: Boolean) {
        // The base call must run first so that the cell's item and empty state are current before
        // the cell is redrawn.
        super.updateItem(contact, empty)
        if (!empty && contact != null) {
            // Falls back to the title when the display name is null, empty or only whitespace.
            text = StringUtils.defaultIfBlank(contact.contact.displayName, contact.contact.title)
            val imageView = ImageView(ContactManager.getContactImage(contact.contact) ?: ContactManager.getUnknownPersonImage())
            imageView.fitHeight = 40.0
            imageView.fitWidth = 40.0
            graphicTextGap = 10.0
            DialogUtils.styleImage(imageView)
            imageView.isSmooth = true
            graphic = imageView
        } else {
            // Cells are reused, so both text and graphic must be cleared, or an empty row would
            // show an earlier contact.
            text = null
            graphic = null
        }
    }
}
