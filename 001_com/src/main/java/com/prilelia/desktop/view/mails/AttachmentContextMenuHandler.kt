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
        val i = MenuItem(text)
        i.setOnAction { callback(it) }
        return i
    }

    override fun handle(event: Event) {
        val menuEvent = event as ContextMenuEvent
        val menu = ContextMenu()
        if(attachments.selection.selectedItems().size == 1) {
            var isImageOrAudio = false
            val attachment = attachments.selection.selectedItem()!!
            val mimeType = ContentType(attachment.mimeType).baseType
            val lowercaseMimeType = mimeType.lowercase(Locale.getDefault())
            val mimeMainType = lowercaseMimeType.substringBefore("/")
            when(mimeMainType) {
                "text", "image", "video" -> isImageOrAudio = true
            }
            when(lowercaseMimeType) {
                "application/pdf",
                "application/vndms-excel",
                "application/vnd.ms-excel",
                "application/x-ini" -> isImageOrAudio = true
            }

            val ext = StringUtils.substringAfterLast(attachments.selection.selectedItem()!!.findFilename(), ".")?.lowercase(Locale.getDefault())
            when(ext) {
                "jpg",
                "jpeg",
                "ics",
                "pdf",
                "mp4" -> isImageOrAudio = true
            }

            if(isImageOrAudio) {
                menu.items += menuItem(attachments.programSettings.bundle.getString("open")) {
                    attachments.openAttachment(attachments)
                }
            }

            if(attachments.canPreview(attachments)) {
                menu.items += menuItem(attachments.programSettings.bundle.getString("view")) {
                    attachments.previewAttachment(attachments)
                }.apply { accelerator = KeyCodeCombination(KeyCode.SPACE) }
            }

            if(attachments.isImageAttachment(attachments)) {
                menu.items += menuItem(attachments.programSettings.bundle.getString("copyimagetoclipboard")) {
                    attachments.copyImageToClipboard(attachments)
                }
            }
            menu.items += menuItem(attachments.programSettings.bundle.getString("informations")) {
                attachments.showAttachmentInfo(attachments)
            }
        } else {
            menu.items += menuItem(attachments.programSettings.bundle.getString("createzipfile")) {
                attachments.exportAsZip(attachments)
            }
        }
        if(attachments.isReadOnly && attachments.programSettings.options.isGoogleDriveEnabled()) {
            menu.items += menuItem(attachments.programSettings.bundle.getString("uploadtogoogledrive")) {
                attachments.uploadAllToDrive(attachments)
            }
        }

        menu.items += menuItem(attachments.programSettings.bundle.getString("saveas")) {
            attachments.saveAttachments(attachments)
        }
        if(attachments.isReadOnly) {
            menu.items += menuItem(attachments.programSettings.bundle.getString("delete")) {
                attachments.refreshSelection(attachments)
            }
        }
        menu.items += SeparatorMenuItem()
        menu.items += MenuItem(attachments.programSettings.bundle.getString("cancel"))

        menu.show(attachments.listView, menuEvent.screenX, menuEvent.screenY)
        menuEvent.consume()
    }
}
