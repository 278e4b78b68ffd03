/*
 * Lays out twelve equal month columns, January to December, for the year of the start date, all
 * sharing one data source and actions manager.
 */
package com.prilelia.desktop.view.monthcolumns

import com.prilelia.desktop.foundation.DateUtils
import com.prilelia.desktop.view.EqualSizesLayout
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.util.Calendar
import java.util.Date
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.geometry.Orientation

/**
 * Shows all months of one year next to each other.
 */
class YearMonthColumnsViewSingleYear(startDate : ObjectProperty<Date>, programSettings : LayoutContext) : EqualSizesLayout(Orientation.HORIZONTAL) {
	
	init {
		val cal = programSettings.database.createCalendarAt(startDate.get())
		DateUtils.clearTimeOfDay(cal)
		
		for (c in 0..11){
			// Day 1 is set before the month so that a day like 31 cannot spill a short month into
			// the next one.
			cal.set(Calendar.DATE, 1)
			cal.set(Calendar.MONTH, c)
			children.add(YearMonthColumnsViewSingleMonth(programSettings).apply {
				setCalendarData(programSettings.database)
				setCalendarActionsManager(programSettings.calendarActionsManager)
				// cal.time yields a new Date, so each month keeps its own start while cal moves
				// on.
				setStartDate(SimpleObjectProperty(cal.time))
			})
		}
	}
}
