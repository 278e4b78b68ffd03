/*
 * Opens the calendar context menu for a single calendar when a bar label requests one.
 */
package com.prilelia.desktop.view.calendarselectionbar

import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.view.calendars.CalendarContextMenuFactory
import javafx.event.EventHandler
import javafx.scene.input.ContextMenuEvent

internal class ContextMenuHandler(private val bar: CalendarSelectionBar, private val calendar: Calendar) : EventHandler<ContextMenuEvent> {
    override fun handle(event: ContextMenuEvent) {
        // The factory takes a list, here of just this calendar, and the bar's window.
        val contextMenu = CalendarContextMenuFactory(bar.settings, bar.scene.window).createContextMenu(listOf<Calendar>(calendar))
        // The menu is anchored to the bar and shown at the pointer's screen position.
        contextMenu.show(bar, event.screenX, event.screenY)
    }
}
