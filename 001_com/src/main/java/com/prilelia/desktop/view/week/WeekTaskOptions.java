/*
 * Answers the day view's drag and resize queries from stored boolean settings: isDragging reads
 * tasksdisplaylandscape (default true) and isResizing reads taskslanddaywithoutduedate (default
 * false).
 */
package com.prilelia.desktop.view.week;

import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.day.DragStateQuery;

final class WeekTaskOptions implements DragStateQuery {
	
	private WeekViewsView views;

	WeekTaskOptions(WeekViewsView views) {
		this.views = views;
	}

	@Override
	public final boolean isDragging() {
		return PropertyUtils.getBooleanPropertyOrDefault("tasksdisplaylandscape", true);
	}

	@Override
	public final boolean isResizing() {
		return PropertyUtils.getBooleanPropertyOrDefault("taskslanddaywithoutduedate", false);
	}
	
}
