package com.prilelia.desktop.view;

import com.prilelia.desktop.persistency.CalendarDataManager;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Pages a {@link Paging3ViewsView}: scrolled to its left or right end, the start date moves back or on by the
 * view's days and the middle view is shown again.
 */
final class ScrollValueListener implements ChangeListener<Number> {
	private final Paging3ViewsView<?> view;
	private final CalendarDataManager calendarData;

	ScrollValueListener(Paging3ViewsView<?> view, CalendarDataManager calendarData) {
		this.view = view;
		this.calendarData = calendarData;
	}

	@Override
	public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
		if (view.startDate == null || (newValue.doubleValue() > 0 && newValue.doubleValue() < 1)) {
			return;
		}
		int days = newValue.doubleValue() <= 0 ? -view.moveByDays() : view.moveByDays();
		view.startDate.set(calendarData.addDays(days, view.startDate.get()));
		view.setHvalue(0.5);
	}
}
