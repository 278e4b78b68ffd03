/*
 * Builds one month as a vertical column of equally sized rows: a header followed by 31 day slots,
 * with blank slots for days the month does not have. buildView rebuilds everything from
 * calendarData and startDate, and does nothing beyond clearing until both are set, so
 * setCalendarData and setStartDate may be called in either order. Events are loaded on
 * CalendarDataManager's thread pool and handed back to each day row on the JavaFX thread. A change
 * to the "yearviewshowcalendars" setting triggers the same rebuild.
 */
package com.prilelia.desktop.view.monthcolumns

import com.prilelia.desktop.foundation.CalendarActionsManager
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.model.TaskFilter
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.persistency.Redrawable
import com.prilelia.desktop.view.CalendarDisplay
import com.prilelia.desktop.view.EqualSizesLayout
import com.prilelia.desktop.view.VerticalLabel
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.util.Calendar
import java.util.Date
import javafx.application.Platform
import javafx.beans.property.ObjectProperty
import javafx.geometry.Orientation
import javafx.geometry.VerticalDirection
import javafx.scene.layout.AnchorPane
import javafx.scene.text.Font
import javafx.scene.text.TextAlignment

/**
 * A single month, displayed as one column, vertically ordered,
 * with 31 entries.
 * 
 */
class YearMonthColumnsViewSingleMonth(val programSettings : LayoutContext) : AnchorPane(), CalendarDisplay{
	
	private var calendarData : CalendarDataManager? = null
	private var actionsManager : CalendarActionsManager? = null
	private var startDate : ObjectProperty<Date>? = null
	
	private val calendarsChangedListener = Redrawable{
		reloadData()
	}
	
	init {
		// Only the calendar-visibility key is registered here, so other setting changes do not
		// rebuild this column.
		PropertyUtils.registerRedrawableForKeys(calendarsChangedListener, "yearviewshowcalendars")
	}

	override fun setCalendarData(calendarData: CalendarDataManager?) {
		this.calendarData = calendarData
		
		buildView()
	}

	override fun setStartDate(startDate: ObjectProperty<Date>?) {
		this.startDate = startDate
		
		buildView()
	}

	override fun setSelectedDayProperty(startDate: ObjectProperty<Date>?) {
	}

	override fun setCalendarActionsManager(calendarActionsManager: CalendarActionsManager?) {
		this.actionsManager = calendarActionsManager
	}

	/**
	 * The filters are ignored and the whole month is always rebuilt.
	 */
	override fun reloadData(vararg updates: TaskFilter?) {
		buildView()
	}
	
	private val dayLayout = EqualSizesLayout(Orientation.VERTICAL)

	/**
	 * All day slots must exist before events load. The header is row 0 and slot c is row c, while
	 * listDays holds only real days, so listDays[c - 1] is day c.
	 */
	fun buildView(){
		// clear
		children.clear()
		dayLayout.children.clear()
		Utils.addAnchored(this, dayLayout)
		
		val currentCalendarData = calendarData
		val currentStartDate = startDate
		if (currentCalendarData != null && currentStartDate != null){
			val monthOfDate = currentStartDate.get()
			val monthCalendar = currentCalendarData.createCalendarAt(monthOfDate)
			dayLayout.children.add(YearMonthColumnsViewSingleMonthHeader(monthCalendar.time, programSettings))
			val monthNumber = monthCalendar.get(Calendar.MONTH)
			val listDays = ArrayList<YearMonthColumnsViewSingleDay>()
			for (c in 1..31){
				// MONTH is reset on each pass because an overflowing day rolls the calendar
				// forward. For February 2023, setting DATE 29 gives 1 March, so that slot and
				// slots 30 and 31 become empty placeholders while February remains the target
				// month.
				monthCalendar.set(Calendar.MONTH, monthNumber)
				monthCalendar.set(Calendar.DATE, c)
				if (monthCalendar.get(Calendar.MONTH) == monthNumber){
					val d = YearMonthColumnsViewSingleDay(c, monthCalendar.time, programSettings)
					listDays.add(d)
					dayLayout.children.add(d)
				} else {
					dayLayout.children.add(YearMonthColumnsViewSingleDayEmpty())
				}
			}
			
			val visibleCalendars = PropertyUtils.getVisibleYearViewCalendarIds(currentCalendarData)
			// With no visible calendars, a vertical warning covers the column, inset 50 px at top
			// and bottom. The method returns before any event load, so the day rows stay empty.
			if (visibleCalendars.isEmpty()){
				// this month column will be empty
				val warning = VerticalLabel(VerticalDirection.DOWN)
				warning.text = programSettings.bundle.getString("nocalendarsyearview")
				warning.textAlignment = TextAlignment.CENTER
				warning.font = Font.font(18.0)
				children.add(warning)
				AnchorPane.setLeftAnchor(warning, 0.0)
				AnchorPane.setRightAnchor(warning, 0.0)
				AnchorPane.setTopAnchor(warning, 50.0)
				AnchorPane.setBottomAnchor(warning, 50.0)
				return
			}
			
			// The load is queued from a later JavaFX pulse onto the shared pool, so the UI thread
			// only builds empty rows and does not wait on the event queries.
			Platform.runLater{
				CalendarDataManager.threadPool.submit(Runnable {
					loadEvents(monthCalendar, currentCalendarData, monthOfDate, monthNumber, listDays, visibleCalendars)
				})
			}
		}
	}

	/**
	 * Both ends are inclusive. For a month starting 1 March, any date from 1 March through the
	 * instant one month later (1 April at the same time of day) counts as shown.
	 */
	fun showsDate(newValue: Date?): Boolean {
		val monthStart = startDate?.get()
		val currentCalendarData = calendarData
		if (newValue == null || monthStart == null || currentCalendarData == null) return false
		return !newValue.before(monthStart) && !newValue.after(currentCalendarData.addMonths(1, monthStart))
	}

	/**
	 * Is performed on a background thread. Loads the events of each day and fills the existing
	 * {@link YearMonthColumnsViewSingleDay}s with them in the {@link Platform#runLater} thread.
	 */
	private fun loadEvents(monthCalendar : Calendar,
		calendarData: CalendarDataManager, monthOfDate: Date?, monthNumber: Int, 
		listDays: MutableList<YearMonthColumnsViewSingleDay>,
		visibleCalendars : Set<Int>
		) {
		// Fills the cache from monthCalendar's current time to one month later before the per-day
		// queries run.
		programSettings.database.cacheEventsUntil(monthCalendar, programSettings.database.addMonths(1, monthCalendar.time))
		// A separate calendar is used so the caller's monthCalendar is not moved. MONTH is reset
		// per day for the same overflow reason as in buildView.
		val dayCalendar = calendarData.createCalendarAt(monthOfDate)
		for (c in 1..31){
			dayCalendar.set(Calendar.MONTH, monthNumber)
			dayCalendar.set(Calendar.DATE, c)
			// Skips day numbers beyond the month's length, since those have no entry in listDays.
			if (listDays.size > c - 1){
    			// add the events
    			val events = CalendarDataManager.filterEventsByCalendars(
    				programSettings.database.getAllEventsForDay(dayCalendar.time, true, false, false),
    				visibleCalendars)
    			// Each day's filtered events go to its row on the JavaFX thread, because setEvents
    			// adds nodes to the scene graph.
    			Platform.runLater{
    				listDays[c - 1].setEvents(events)
    			}
			}
		}
	}
}
