/*
 * Shows a horizontally paging row of month views, each starting at midnight on the first of a
 * month. The constructor populates the visible columns plus extra views per side, and
 * getStartDateForRow maps each view's slot to a month offset from the shared start date. The
 * reorder layout's shifts move that start date by one month before delegating to the base shift,
 * and a moved view is given the month of its new slot. When the watched date changes, the view
 * scrolls only if no fully visible month already shows the new date.
 */
package com.prilelia.desktop.view.monthcolumns

import com.prilelia.desktop.foundation.DateUtils
import com.prilelia.desktop.view.PagingViewsView
import com.prilelia.desktop.view.ReorderLayout
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.util.Calendar
import java.util.Date
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.value.ObservableValue
import javafx.geometry.Orientation
import javafx.scene.Node
import javafx.scene.layout.Region

class YearMonthColumnsViewsView(startDate: ObjectProperty<Date>,
                                val programSettings: LayoutContext,
                                val numberOfMonthColumns: Int): PagingViewsView<YearMonthColumnsViewSingleMonth>(programSettings.database, numberOfMonthColumns, 3, programSettings.bundle) {


    /**
     * While the view has no size yet, the visibility check is skipped, so the view always scrolls;
     * null view slots are ignored.
     */
    override fun changed(observable: ObservableValue<out Date>?, oldValue: Date?, newValue: Date?) {
        var showNew = true
        val size = if (orientation == Orientation.HORIZONTAL) width else height
        if (size > 0) {
            for (view in getFullyVisibleViews()) {
                if (view != null) {
                    if (view.showsDate(newValue)) {
                        showNew = false
                        break
                    }
                }
            }
        }
        if (showNew) {
            forceScrollToDate(newValue)
        }
    }

    override fun createHBox(viewcount: Int): ReorderLayout {
        return object: ReorderLayout(200, orientation, 3) {
            override fun itemHasBeenMovedToPosition(item: Node?, pos: Int) {
                val monthView = item as YearMonthColumnsViewSingleMonth
                // A reordered view is given the month of its new slot, worked out from the current
                // start date.
                monthView.setStartDate(SimpleObjectProperty(getStartDateForRow(startDate.get(), pos)))
            }

            override fun shiftRight(node: Node?) {
                // Move the days by one month to the right.
                val calendar = calendarData.createCalendarAt(startDate.get())
                DateUtils.clearTimeOfDay(calendar)
                // Setting the day to 1 before adding a month stops Calendar from clamping, which
                // would otherwise turn 31 January plus one month into 28 or 29 February and leave
                // the view off the first of the month.
                calendar.set(Calendar.DAY_OF_MONTH, 1)
                calendar.add(Calendar.MONTH, 1)
                startDate.value = calendar.time
                super.shiftRight(node)
            }

            override fun shiftLeft(node: Node?) {
                // Move the days by one month to the left.
                val calendar = calendarData.createCalendarAt(startDate.get())
                DateUtils.clearTimeOfDay(calendar)
                calendar.set(Calendar.DAY_OF_MONTH, 1)
                calendar.add(Calendar.MONTH, -1)
                startDate.value = calendar.time
                super.shiftLeft(node)
            }
        }
    }

    /**
     * Snaps a date to midnight on the first of its month, or returns it unchanged while
     * calendarData is null.
     */
    override fun alignStartDate(date: Date?): Date? {
        return if (calendarData != null) {
            val calendar = calendarData.createCalendarAt(date)
            DateUtils.clearTimeOfDay(calendar)
            calendar.set(Calendar.DAY_OF_MONTH, 1)
            calendar.time
        } else {
            date
        }
    }

    /**
     * This view keeps no selected-day property, so the call does nothing.
     */
    override fun setSelectedDayProperty(startDate: ObjectProperty<Date>?) {
    }

    override fun getOrientation(): Orientation = Orientation.HORIZONTAL

    override fun moveByDays(): Int {
        // One scroll step covers 365 days.
        return 365
    }

    override fun getStartDateForRow(startDate: Date, row: Int): Date {
        val calendar = calendarData.createCalendarAt(startDate)
        DateUtils.clearTimeOfDay(calendar)
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        // The offset uses integer division; for example, with 3 columns and 1 extra view per side,
        // row 0 gives startDate's month minus one, and row 1 gives startDate's own month.
        calendar.add(Calendar.MONTH, row-additionalViewsPerSide-(numberOfMonthColumns/2)+1)
        return calendar.time
    }

    override fun createViewsArray(viewcount: Int): Array<YearMonthColumnsViewSingleMonth?> {
        return arrayOfNulls<YearMonthColumnsViewSingleMonth>(viewcount)
    }


    override fun createView(i: Int): YearMonthColumnsViewSingleMonth {
        return YearMonthColumnsViewSingleMonth(programSettings)
    }

    init {
        // Runs after the constructor arguments are stored, because createView reads
        // programSettings.
        populateViews(numberOfMonthColumns, additionalViewsPerSide)
        isPannable = true
    }
}
