/*
 * Shows one contact as a 40-pixel picture next to its name, and opens ContactPopOverHandler when
 * clicked. The placeholder picture appears at once, and the real photo is swapped in later by a
 * task on CalendarDataManager's thread pool.
 */
package com.prilelia.desktop.view.contacts

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.network.contacts.ContactManager
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.view.modularlayout.LayoutContext
import javafx.application.Platform
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.image.ImageView
import javafx.scene.layout.HBox
import org.apache.commons.lang.StringUtils

class ContactListItem(val contact: Contact, programSettings: LayoutContext) : HBox(5.0) {

    init {
        alignment = Pos.CENTER_LEFT

        // The unknown-person image is used until the contact's own photo arrives.
        ContactManager.getUnknownPersonImage().let { image ->
            ImageView(image).apply {
                fitWidth = 40.0
                fitHeight = 40.0

                DialogUtils.styleImage(this)

                isSmooth = true

                children.add(this)

                // load the contact's photo in the background and replace the placeholder once available
                CalendarDataManager.threadPool.submit {
                    ContactManager.getContactImage(contact)?.let { loadedImage ->
                        Platform.runLater {
                            this.image = loadedImage
                        }
                    }
                }
            }
        }

        // The label shows displayName, or title when displayName is blank.
        children.add(Label(StringUtils.defaultIfBlank(contact.displayName, contact.title)))

        setOnMouseClicked(
            ContactPopOverHandler(
                this,
                programSettings
            )
        )
    }
}
