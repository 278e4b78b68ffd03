/*
 * Wraps a YearMonthColumnsViewsView in the anchor pane loaded from anchorpane.fxml and forwards
 * data reloads and start-date changes to it. Paging moves the start date by whole blocks of
 * numberOfMonthColumns months, and always lands on the first of a month at midnight.
 */
package com.prilelia.desktop.view.monthcolumns

import com.prilelia.desktop.foundation.DateUtils
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.model.TaskFilter
import com.prilelia.desktop.view.CalendarView
import com.prilelia.desktop.view.DefaultCalendarView
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.util.Calendar
import java.util.Date
import javafx.beans.property.ObjectProperty
import javafx.fxml.FXML
import javafx.scene.layout.AnchorPane

class YearMonthColumnsView(startDate : ObjectProperty<Date>, val programSettings : LayoutContext, val numberOfMonthColumns : Int) : DefaultCalendarView(programSettings.bundle, programSettings.database){
	
	@FXML
	lateinit var anchorPane: AnchorPane
	
	private val columnsView = YearMonthColumnsViewsView(startDate, programSettings, numberOfMonthColumns)
	
	/**
	 * The inner view receives the database before it is placed inside anchorPane.
	 */
	init {
		columnsView.setCalendarData(programSettings.database)
		Utils.addAnchored(anchorPane, columnsView)
	}

	override fun getXMLFilename(): String {
		return "/com/prilelia/desktop/controller/anchorpane.fxml"
	}

	override fun reloadData(vararg updates: TaskFilter?) {
		columnsView.reloadData(*updates)
	}
	
	override fun setStartDate(startDate : ObjectProperty<Date>?) {
		columnsView.setStartDate(startDate) 
	}
	
    /**
     * The date is snapped to day 1 first, so each step is a whole number of months. With 4
     * columns, 17 May 14:30 becomes 1 Sep 00:00 for NEXT and 1 Jan 00:00 for any other direction.
     * A null property, a null value or missing calendar data leaves the date unchanged.
     */
    override fun prevNextDay(date : ObjectProperty<Date>?, direction : CalendarView.Direction?) {
    	val calendarData = this.calendarData
    	if (date != null && date.get() != null && calendarData != null) {
			val cal = calendarData.createCalendarAt(date.get())
			DateUtils.clearTimeOfDay(cal)
			cal.set(Calendar.DATE, 1)
			cal.add(Calendar.MONTH, if (direction == CalendarView.Direction.NEXT) numberOfMonthColumns else -numberOfMonthColumns)
			date.setValue(cal.getTime())
    	}
    }

}
