package com.prilelia.desktop.view;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.persistency.CalendarDataListener;

/**
 * Reloads the small month view when the calendar data or its filter changed.
 */
final class CalendarDataListenerImpl implements CalendarDataListener {
	private final SingleMonthView view;

	CalendarDataListenerImpl(SingleMonthView view) {
		this.view = view;
	}

	@Override
	public void calendarDataChanged() {
		DialogUtils.runOnFxThread(() -> view.reloadData());
	}

	@Override
	public void calendarDataFilterChanged() {
		DialogUtils.runOnFxThread(() -> view.reloadData());
	}
}
