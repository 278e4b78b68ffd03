/*
 * Links the reorderable day-column layout to the week view's dates. Shifting left or right moves
 * the start date by one day, skipping weekends when that is enabled, and each moved column gets
 * the date for its new position. Scrolling also updates the shared start date property from the
 * centered column.
 */
package com.prilelia.desktop.view.week;

import com.prilelia.desktop.view.ReorderLayout;
import com.prilelia.desktop.view.day.DayView;

import java.util.Calendar;
import java.util.Date;

import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.layout.Region;

final class WeekViewsLayout extends ReorderLayout {

	private WeekViewsView weekViewsView;

	WeekViewsLayout(WeekViewsView weekViewsView, int numberOfItems, Orientation orientation,
			int itemsToWrapAfter) {
		super(numberOfItems, orientation, itemsToWrapAfter);
		this.weekViewsView = weekViewsView;
	}

	@Override
	public final void viewedRange(double start, double end) {
		super.viewedRange(start, end);

		// remember the date of the day shown in the center of the viewed range
		Region viewNearest = weekViewsView.getCenteredView(start,  end);
		
		// Non-day regions are ignored, so the property only follows day columns.
		if (viewNearest instanceof DayView) {
			weekViewsView.startDateProperty.set(((DayView) viewNearest).getStartDate());
		}
	}

	@Override
	public final void shiftRight(Node n) {
		if (weekViewsView.isSkipWeekends()) {
			// skip Saturday and Sunday
			Calendar cal = weekViewsView.calendarData.getCalendar();
			cal.setTime(weekViewsView.startDate.get());
			// Example: Friday + 1 is Saturday, and + 2 gives Monday. Saturday + 1 is Sunday, and +
			// 1 gives Monday.
			cal.add(Calendar.DATE, 1);
			if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
				cal.add(Calendar.DATE, 2);
			}
			if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
				cal.add(Calendar.DATE, 1);
			}
			weekViewsView.startDate.setValue(cal.getTime());
		} else {
			weekViewsView.startDate.setValue(weekViewsView.calendarData.addDays(1, weekViewsView.startDate.get()));
		}
		// The start date is updated before the superclass shift runs.
		super.shiftRight(n);
	}

	@Override
	public final void shiftLeft(Node n) {
		if (weekViewsView.isSkipWeekends()) {
			// skip Saturday and Sunday
			Calendar cal = weekViewsView.calendarData.getCalendar();
			cal.setTime(weekViewsView.startDate.get());
			// Example: Monday - 1 is Sunday, and - 2 gives Friday. Sunday - 1 is Saturday, and - 1
			// gives Friday.
			cal.add(Calendar.DATE, -1);
			if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
				cal.add(Calendar.DATE, -1);
			}
			if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
				cal.add(Calendar.DATE, -2);
			}
			weekViewsView.startDate.setValue(cal.getTime());
		} else {
			weekViewsView.startDate.setValue(weekViewsView.calendarData.addDays(-1, weekViewsView.startDate.get()));
		}
		super.shiftLeft(n);
	}

	@Override
	public final void itemHasBeenMovedToPosition(Node n, int newPosition) {
		// Every node placed in this layout must be a DayView, or the cast throws.
		DayView dayView = (DayView) n;
		dayView.setStartDate(new SimpleObjectProperty<Date>(weekViewsView.getStartDateForRow(weekViewsView.startDate.get(), newPosition)));
		weekViewsView.configureDayView(dayView);
	}

}
