/*
 * Starts a mail drag from the list. It renders the first selected message as an offscreen list
 * item and snapshots it as the drag image. It then records drag state in the shared
 * DragDropContainer and puts the selected subjects on the dragboard. The selection list is read
 * once and is shared by the preview and the clipboard text.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.foundation.DragDropContainer
import com.prilelia.desktop.foundation.MailDragPreview
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.model.db.mails.MailThread
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.view.modularlayout.LayoutContext
import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.Scene
import javafx.scene.input.ClipboardContent
import javafx.scene.input.MouseEvent
import javafx.scene.input.TransferMode
import unnamed.PrileLiaHelper

internal class MailDragHandler internal constructor(
    private val listView: MailListView,
    private val programSettings: LayoutContext
) : EventHandler<Event> {

    override fun handle(event: Event) {
        event as MouseEvent

        val selection = listView.listViewMails.selectionModel.selectedItems

        val mailMessage = selection[0] as MailMessage

        // render a list item of the first dragged message as drag image
        val view = MailListViewItemFactory.createItem(programSettings, true)
        val item = view.first

        item.setData(mailMessage, MailManager.getMailStorage().labelMessages.getMessageLabels(mailMessage), programSettings, MailThread(), mailMessage.fkMailAccount)

        val pane = view.second
        pane.maxWidth = 300.0
        pane.maxHeight = 100.0

        // Placing the pane in a throwaway scene lets layout and CSS apply before the snapshot. The
        // scene object itself is not kept.
        Scene(pane, 300.0, 100.0)
        pane.layout()

        val image = PrileLiaHelper.snapshotRegion(pane, 0.0)


        // ANY permits copy, move and link, which leaves the choice to the drop target.
        val dragboard = listView.startDragAndDrop(*TransferMode.ANY)
        dragboard.dragView = image
        val currentNode: Any = image
        if (DragDropContainer.draggedNode !== currentNode) {
            DragDropContainer.draggedNode = pane
            DragDropContainer.targetPane = null
            DragDropContainer.dragOffset = null
        }
        dragboard.dragView
        DragDropContainer.preview = MailDragPreview(selection)

        val content = ClipboardContent()
        // Subjects are joined with commas, so "Hi" and "Invoice" give "Hi,Invoice". The same text
        // is stored both as a plain string and under the app's own data format.
        val subjects = selection
            .map { it.subject }
            .joinToString(",")
        content.putString(subjects)
        content.put(DragDropContainer.prileliaDataFormat, subjects)
        dragboard.setContent(content)

        event.consume()
    }
}
