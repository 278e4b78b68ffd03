/*
 * Opens the day popup for one day of the month-columns view when the handled event fires, anchored
 * to the window of the header label.
 */
package com.prilelia.desktop.view.monthcolumns

import com.prilelia.desktop.view.month.MonthViewsSubViewSingleDayHeader
import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.control.Label

internal class DayHeaderClickHandler<T: Event>(private val day: YearMonthColumnsViewSingleDay,
                                      private val label: Label): EventHandler<T> {
    override fun handle(event: T) {
        // The popup width is twice the day's width.
        MonthViewsSubViewSingleDayHeader.showDayPopup(day.programSettings, label.scene.window, day.date, day.width * 2, day, false)
    }
}
