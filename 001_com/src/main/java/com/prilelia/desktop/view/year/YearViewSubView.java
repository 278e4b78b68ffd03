/*
 * Lays out a row of equally sized month panels, each starting one month after the previous one.
 * setStartDate must run before reloadData or showsDate, because both read the stored start date
 * property. reloadData then loads each panel's events from the data manager, starting at that
 * panel's own month.
 */
package com.prilelia.desktop.view.year;

import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.foundation.DateUtils;
import com.prilelia.desktop.model.TaskFilter;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.view.CalendarDateView;
import com.prilelia.desktop.view.EqualSizesLayout;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.geometry.Orientation;

public class YearViewSubView extends EqualSizesLayout implements CalendarDateView {
	
	private ObjectProperty<Date> startDate;

	private CalendarDataManager calendarData;

	public static final int MONTHS_PER_ROW = 3; 
	
	/**
	 * Fixed at MONTHS_PER_ROW. The constructor creates this many month panels.
	 */
	private int monthCount = MONTHS_PER_ROW;

	private List<YearViewsSubViewSingleMonth> months;

	public YearViewSubView(LayoutContext context) {
		super(Orientation.HORIZONTAL);
		
		calendarData = context.database;
		setMinHeight(0);

		months = new ArrayList<>();
		
		for (int i = 0; i < monthCount; i++) { 
			final YearViewsSubViewSingleMonth month = new YearViewsSubViewSingleMonth(context);
			months.add(month);
			month.setMaxWidth(Double.MAX_VALUE);
			month.setMaxHeight(Double.MAX_VALUE);
			getChildren().add(month);
		}
		 
		// The final minimum height is 200, which replaces the earlier zero.
		setMinHeight(200);
	}

	@Override
	public void setCalendarData(CalendarDataManager calendarData) {
		this.calendarData = calendarData;
	}

	@Override
	public void setStartDate(ObjectProperty<Date> startDateProperty) {
		this.startDate = startDateProperty;
		Calendar cal = calendarData.getCalendar();
		// Example: a start of 15 January gives panels starting 15 January, 15 February and 15
		// March.
		cal.setTime(startDateProperty.get());
		for (YearViewsSubViewSingleMonth month : months) {
			month.setStartDate(cal.getTime(), startDateProperty);
			cal.add(Calendar.MONTH, 1);
		}
	}

	@Override
	public void setSelectedDayProperty(ObjectProperty<Date> newSelectedDayProperty) {

	}

	@Override
	public void setCalendarActionsManager(
			CalendarActionsManager calendarActionsManager) {
		for (YearViewsSubViewSingleMonth month : months) {
			month.setCalendarActionsManager(calendarActionsManager);
		}
	}


	@Override
	public void reloadData(TaskFilter... filters) {
		Date date = startDate.get();
		// Uses a fresh calendar at the start date, so the months match the ones given in
		// setStartDate.
		Calendar cal = calendarData.createCalendarAt(date);
		for (int i = 0; i < monthCount; i++) {
			months.get(i).loadEvents(calendarData, cal.getTime());
			cal.add(Calendar.MONTH, 1);
		}
	}

	@Override
	public boolean showsDate(Date newEventDate) {
		// The range ends one day before monthCount + 1 months after the start. With a start of 1
		// January and 3 months, it ends 30 April.
		return DateUtils.isWithin(startDate.get(), calendarData.addDays(-1, calendarData.addMonths(monthCount + 1, startDate.get())), newEventDate);
	}
}
