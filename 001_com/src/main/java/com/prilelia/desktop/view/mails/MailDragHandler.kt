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
import javafx.scene.layout.Pane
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
        val container1 = view.first as MailListViewItem

        container1.setData(mailMessage, MailManager.getMailStorage().labelMessages.getMessageLabels(mailMessage), programSettings, MailThread(), mailMessage.fkMailAccount)

        val pane1 = view.second as Pane
        pane1.maxWidth = 300.0
        pane1.maxHeight = 100.0

        Scene(pane1, 300.0, 100.0)
        pane1.layout()

        val image = PrileLiaHelper.snapshotRegion(pane1, 0.0)


        val dragboard = listView.startDragAndDrop(*TransferMode.ANY)
        dragboard.dragView = image
        val currentNode: Any = image
        if (DragDropContainer.draggedNode !== currentNode) {
            DragDropContainer.draggedNode = pane1
            DragDropContainer.targetPane = null
            DragDropContainer.dragOffset = null
        }
        dragboard.dragView
        DragDropContainer.preview = MailDragPreview(selection)

        val content = ClipboardContent()
        val stringToStringMap = selection
            .map { it.subject }
            .joinToString(",")
        content.putString(stringToStringMap)
        content.put(DragDropContainer.prileliaDataFormat, stringToStringMap)
        dragboard.setContent(content)

        event.consume()
    }
}
