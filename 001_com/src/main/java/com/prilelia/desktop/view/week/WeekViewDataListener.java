/*
 * Reloads the week view whenever the calendar data or its filter changes. WeekView registers this
 * listener in setCalendarData.
 */
package com.prilelia.desktop.view.week;

import com.prilelia.desktop.persistency.CalendarDataListener;

final class WeekViewDataListener implements CalendarDataListener {

	private WeekView weekView;

	WeekViewDataListener(WeekView weekView) {
		this.weekView = weekView;
	}

	
	
	@Override
	public final void calendarDataChanged() {
		weekView.reloadData();
	}



	@Override
	public final void calendarDataFilterChanged() {
		weekView.reloadData();
	}

}
