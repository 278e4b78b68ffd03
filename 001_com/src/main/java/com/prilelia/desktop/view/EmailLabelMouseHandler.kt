/*
 * Handles single clicks on an email chip label. A primary click looks up the address in the
 * contact manager and, if a contact is found, shows its details in a popover and consumes the
 * event. A secondary click opens the label's context menu. The popover is built later on the
 * JavaFX application thread through Platform.runLater. It is anchored to the label and shown on
 * the window that holds the field's row.
 */
package com.prilelia.desktop.view

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.network.contacts.ContactManager
import com.prilelia.desktop.view.contacts.ContactDetails
import com.prilelia.desktop.view.contacts.ContactDetailsView

import javafx.application.Platform
import javafx.event.EventHandler
import javafx.scene.control.Label
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent

import javax.mail.internet.InternetAddress

import org.controlsfx.control.PopOver

internal class EmailLabelMouseHandler(private val email: String?, private val label: Label, private val field: MultiAutocompleteField) : EventHandler<MouseEvent> {
	override fun handle(arg0: MouseEvent) {
		if(arg0!!.clickCount == 1) {
			if (arg0.button === MouseButton.PRIMARY) {
				val manager: ContactManager = ContactManager.getInstance()!!
				// Only the first address parsed from the string is used, and InternetAddress.parse
				// throws AddressException on malformed input.
				val address = InternetAddress.parse(email!!)[0].address
				val f = manager.findContactByEmail(address)
				if (f != null) {
					Platform.runLater { showContactPopover(f, field, label) }
				}
				arg0.consume()
			} else if (arg0.button === MouseButton.SECONDARY) {
				label.contextMenu!!.show(label, arg0.screenX, arg0.screenY)
			}
		}
	}

	companion object {
		private fun showContactPopover(f: ContactDetails, field: MultiAutocompleteField, label: Label) {
			val view = ContactDetailsView(f, field.programSettings)
			val over: PopOver? = DialogUtils.createPopOver(view, label, field.hBox.scene.window)
			over!!.contentNode = view
			over.show(field.hBox.scene.window)
		}
	}
}
