/*
 * Opens the selected message on plain primary clicks. One click opens it in the host view and two
 * clicks open it in its own window. Each time the message is wrapped as a one-message thread.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.foundation.CalendarActionsManager
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.model.db.mails.MailThread2
import javafx.collections.FXCollections
import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent

internal class MessageClickHandler internal constructor(private val listView: MailListView) :
    EventHandler<Event> {
    override fun handle(event: Event) {
        var event = event as MouseEvent
        // Clicks with any modifier key are ignored here, so shift or control selection clicks do
        // not open messages.
        if (event.button == MouseButton.PRIMARY && !event.isShiftDown && !event.isAltDown && !event.isMetaDown && !event.isControlDown) {
            val message = listView.listViewMails.selectionModel.selectedItem as MailMessage? ?: return
            // A double click first delivers a click with count 1, so the message opens in the view
            // before the window opens. Click counts above 2 do nothing.
            if (event.clickCount == 1) {
                val thread = MailThread2(
                    FXCollections.singletonObservableList(message),
                    message
                )

                listView.programSettings.actions.openMailThread(thread, listView, true)
            } else if (event.clickCount == 2) {
                val settings = listView.programSettings!!
                val actions: CalendarActionsManager = settings.actions!!
                actions.openMailThreadWindow(
                    MailThread2(
                        FXCollections.singletonObservableList(message),
                        message
                    )
                )
            }
        }
    }
}
