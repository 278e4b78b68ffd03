/*
 * Builds a new context menu for the attachment list on each request and shows it at the request's
 * screen position. The entries depend on how many attachments are selected, on the single
 * attachment's MIME type and file extension, and on the read-only flag. Labels come from the
 * handler's resource bundle, and each action calls a method of the attachment list handler.
 */
package com.prilelia.desktop.view.mails

import javafx.event.ActionEvent
import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.control.ContextMenu
import javafx.scene.control.MenuItem
import javafx.scene.control.SeparatorMenuItem
import javafx.scene.input.ContextMenuEvent
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyCodeCombination
import java.util.Locale
import javax.mail.internet.ContentType
import org.apache.commons.lang.StringUtils

class AttachmentContextMenuHandler(private val attachments: AttachmentListHandler) : EventHandler<Event> {
    private fun menuItem(text: String, callback: (ActionEvent) -> Unit): MenuItem {
        val item = MenuItem(text)
        item.setOnAction { callback(it) }
        return item
    }

    override fun handle(event: Event) {
        // The cast assumes the handler is registered only for context-menu events; any other event
        // type throws ClassCastException.
        val menuEvent = event as ContextMenuEvent
        val menu = ContextMenu()
        // Exactly one selection gets the per-attachment entries; any other count, zero included,
        // gets the zip export instead.
        if(attachments.selection.getSelectedAttachments().size == 1) {
            var canOpen = false
            val attachment = attachments.selection.getSelectedAttachment()!!
            // baseType drops the parameters, so "Image/PNG; name=a.png" becomes "image/png" after
            // lowercasing, with main type "image", which allows opening; a malformed header makes
            // the constructor throw, and no menu appears.
            val mimeType = ContentType(attachment.mimeType).baseType
            val lowercaseMimeType = mimeType.lowercase(Locale.getDefault())
            val mimeMainType = lowercaseMimeType.substringBefore("/")
            when(mimeMainType) {
                "text", "image", "video" -> canOpen = true
            }
            when(lowercaseMimeType) {
                "application/pdf",
                "application/vndms-excel",
                "application/vnd.ms-excel",
                "application/x-ini" -> canOpen = true
            }

            // The text after the last dot is taken, so "report.final.PDF" gives "pdf"; a name
            // without a dot gives an empty string, which matches no case.
            val ext = StringUtils.substringAfterLast(attachments.selection.getSelectedAttachment()!!.findFilename(), ".")?.lowercase(Locale.getDefault())
            when(ext) {
                "jpg",
                "jpeg",
                "ics",
                "pdf",
                "mp4" -> canOpen = true
            }

            if(canOpen) {
                menu.items += menuItem(attachments.programSettings.bundle.getString("open")) {
                    attachments.openAttachment()
                }
            }

            if(attachments.canPreview()) {
                menu.items += menuItem(attachments.programSettings.bundle.getString("view")) {
                    attachments.previewAttachment()
                }.apply { accelerator = KeyCodeCombination(KeyCode.SPACE) }
            }

            if(attachments.isImageAttachment()) {
                menu.items += menuItem(attachments.programSettings.bundle.getString("copyimagetoclipboard")) {
                    attachments.copyImageToClipboard()
                }
            }
            menu.items += menuItem(attachments.programSettings.bundle.getString("informations")) {
                attachments.showAttachmentInfo()
            }
        } else {
            menu.items += menuItem(attachments.programSettings.bundle.getString("createzipfile")) {
                attachments.exportAsZip()
            }
        }
        if(attachments.isReadOnly && attachments.programSettings.database.hasGoogleDriveAccount()) {
            menu.items += menuItem(attachments.programSettings.bundle.getString("uploadtogoogledrive")) {
                attachments.uploadAllToDrive()
            }
        }

        menu.items += menuItem(attachments.programSettings.bundle.getString("saveas")) {
            attachments.saveAttachments()
        }
        if(attachments.isReadOnly) {
            menu.items += menuItem(attachments.programSettings.bundle.getString("delete")) {
                attachments.refreshSelection()
            }
        }
        menu.items += SeparatorMenuItem()
        // This item has no action; choosing it only closes the menu.
        menu.items += MenuItem(attachments.programSettings.bundle.getString("cancel"))

        // Consuming the event stops it from reaching context-menu handlers on enclosing nodes.
        menu.show(attachments.listView, menuEvent.screenX, menuEvent.screenY)
        menuEvent.consume()
    }
}
