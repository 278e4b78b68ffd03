/*
 * Starts dragging one attachment out of its list cell. It snapshots a freshly built view of the
 * cell as the drag image and records a preview in the shared DragDropContainer. It then puts the
 * filename on the dragboard, both as plain text and under the app's own data format.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.foundation.AttachmentDragPreview
import com.prilelia.desktop.foundation.DragDropContainer
import com.prilelia.desktop.model.db.mails.MailAttachment
import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.ClipboardContent
import javafx.scene.input.MouseEvent
import javafx.scene.input.TransferMode
import unnamed.PrileLiaHelper

class AttachmentDragStartHandler(private val cell: MailAttachmentListCell, private val attachment: MailAttachment) : EventHandler<Event> {
    override fun handle(event: Event) {
        // The cast throws if this handler is registered for an event that is not a mouse event.
        event as MouseEvent

        val image = PrileLiaHelper.snapshotRegion(cell.createView(attachment), 0.0)
        val dragboard = cell.startDragAndDrop(*TransferMode.ANY)
        dragboard.dragView = image
        DragDropContainer.preview = AttachmentDragPreview (attachment, dragboard.dragView)
        val clipboardContent = ClipboardContent()
        clipboardContent.putString(attachment.filename)
        clipboardContent.put(DragDropContainer.prileliaDataFormat, attachment.filename)
        dragboard.setContent(clipboardContent)

        event.consume()
    }
}
