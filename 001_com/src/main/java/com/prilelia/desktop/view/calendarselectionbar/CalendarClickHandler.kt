/*
 * Handles a primary-button press on a calendar-bar label. It flips that calendar's filter at once,
 * then starts a 400 ms timer that checks for a long press.
 */
package com.prilelia.desktop.view.calendarselectionbar

import com.prilelia.desktop.model.db.Calendar
import javafx.event.EventHandler
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import java.util.Timer

internal class CalendarClickHandler(private val bar: CalendarSelectionBar, private val calendar: Calendar) : EventHandler<MouseEvent> {
    override fun handle(event: MouseEvent) {
        if (event.button == MouseButton.PRIMARY) {
            if (bar.settings.database.isCalendarFiltered(calendar)) {
                bar.settings.database.removeCalendarFilter(calendar, true)
            } else {
                bar.settings.database.addCalendarFilter(calendar, true)
            }

            // MouseReleaseHandler clears this flag. If the button is still down when
            // DelayedToggleTask runs, the press counts as long.
            bar.pressed = true
            val timer = Timer()
            timer.schedule(DelayedToggleTask(bar, calendar), 400L)
        }
    }
}
