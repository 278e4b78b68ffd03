/*
 * Opens a mail list item's message on plain primary-button clicks, wrapping the single message in
 * a one-message MailThread2. A single click passes it, with the list view, to openMailThread, and
 * a double click passes it to openMailThreadWindow.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailThread2
import javafx.collections.FXCollections
import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent

class MailItemClickHandler(private val item: MailListViewItem) : EventHandler<Event> {
    override fun handle(event: Event) {
        val mouseEvent = event as MouseEvent
        // Any modifier key or non-primary button leaves the event unconsumed, so other handlers
        // still receive it.
        if (item.allowInteraction && mouseEvent.button == MouseButton.PRIMARY && !mouseEvent.isShiftDown
            && !mouseEvent.isAltDown && !mouseEvent.isMetaDown && !mouseEvent.isControlDown
        ) {
            // JavaFX reports a double click as a click with count 1 followed by one with count 2,
            // so a double click also runs the single-click branch first; counts above 2 are
            // consumed but do nothing.
            if (mouseEvent.clickCount == 1) {
                if (item.allowInteractionSingleClick) {
                    item.layoutSettings!!.actions!!.openMailThread(
                        MailThread2(
                            FXCollections.singletonObservableList(item.mailMessage),
                            item.mailMessage
                        ), item.mailListView, true
                    )
                }
            } else if (mouseEvent.clickCount == 2) {
                item.layoutSettings!!.actions!!.openMailThreadWindow(
                    MailThread2(
                        FXCollections.singletonObservableList(item.mailMessage),
                        item.mailMessage
                    )
                )
            }
            mouseEvent.consume()
        }
    }
}
