/*
 * Turns a primary-button double-click on the shortcuts table into a call to onEditShortcut with
 * the selected row. Every event is cast to MouseEvent, so this handler must only receive mouse
 * events.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.model.db.Shortcut
import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent

internal class ShortcutDoubleClickHandler<T : Event> (private val view: SettingsListViewShortcutsView) : EventHandler<Event> {

    override fun handle(event: Event) {
        val me = event as MouseEvent
        if (me.clickCount == 2 && me.button == MouseButton.PRIMARY) {
            view.onEditShortcut(view.tableShortcuts.selectionModel.selectedItem as Shortcut)
        }
    }
}
