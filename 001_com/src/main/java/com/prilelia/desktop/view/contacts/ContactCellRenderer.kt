/*
 * Renders each contact row in a list as a name string plus, optionally, a photo. The name layout
 * comes from the integer property "contactsnameformat" and the photo switch from
 * "contactsshowphotos" (default true), both read on every update. A placeholder image is shown at
 * once, the real photo is fetched on the shared CalendarDataManager pool, and it is set on the FX
 * thread.
 */
package com.prilelia.desktop.view.contacts

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.network.contacts.ContactManager
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.persistency.PropertyUtils
import javafx.application.Platform
import javafx.scene.control.ListCell
import javafx.scene.image.ImageView
import org.apache.commons.lang.StringUtils

internal class ContactCellRenderer : ListCell<Contact>() {
    override fun updateItem(item: Contact?, empty: Boolean) {
        super.updateItem(item, empty)

        if (!empty && item != null) {
            // Format 1 gives "given family" and format 2 gives "family, given", so given "Ann" and
            // family "Lee" yield "Ann Lee" or "Lee, Ann"; 0, the default, and any other value use
            // the display name.
            when (PropertyUtils.getIntegerProperty("contactsnameformat", 0)) {
                1 -> {
                    // When both name parts are blank the display name is used, or the title if
                    // that is blank too, so the row does not show only the separator.
                    if (StringUtils.isBlank(item.givenName) && StringUtils.isBlank(item.familyName)) {
                        text = StringUtils.defaultIfBlank(item.displayName, item.title)
                    } else {
                        // A single blank part becomes an empty string, so a given name of "Ann"
                        // alone yields "Ann " with a trailing space.
                        text = StringUtils.defaultString(item.givenName) + " " + StringUtils.defaultString(item.familyName)
                    }


                }
                2 -> {
                    if (StringUtils.isBlank(item.givenName) && StringUtils.isBlank(item.familyName)) {
                        text = StringUtils.defaultIfBlank(item.displayName, item.title)
                    } else {
                        text = StringUtils.defaultString(item.familyName) + ", " + StringUtils.defaultString(item.givenName)
                    }
                }
                else -> {
                    text = StringUtils.defaultIfBlank(item.displayName, item.title)
                }
            }

            if (PropertyUtils.getBooleanPropertyOrDefault("contactsshowphotos", true)) {
                // A new ImageView is built on every update and the background task captures it, so
                // a photo that arrives late is set on the view created by this call.
                val imageView = ImageView(ContactManager.getUnknownPersonImage())
                imageView.fitHeight = 40.0
                imageView.fitWidth = 40.0
                graphicTextGap = 10.0

                DialogUtils.styleImage(imageView)
                imageView.isSmooth = true
                graphic = imageView

                // Load the photo in the background and show it once it is available
                CalendarDataManager.threadPool.submit {
                    val image = ContactManager.getContactImage(item)
                    if (image != null) {
                        Platform.runLater { imageView.image = image }
                    }
                }
            }
        } else {
            // Both are cleared because cells are reused, so an empty row does not keep the last
            // contact's text and photo.
            text = null
            graphic = null
        }
    }
}
