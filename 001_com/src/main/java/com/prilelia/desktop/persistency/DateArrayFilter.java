/*
 * Task filter that shows a date only when it equals one of the given day entries; list visibility
 * and task list membership always return true.
 */
package com.prilelia.desktop.persistency;

import com.prilelia.common.formatting.DayEntry;
import com.prilelia.desktop.model.TaskFilter;
import com.prilelia.desktop.view.tasks.TaskListEntry;

import java.util.Date;

public final class DateArrayFilter implements TaskFilter {
	private DayEntry[] days;

	public DateArrayFilter(DayEntry[] days) {
		this.days = days;
	}

	// without days every date matches
	@Override
	public final boolean isVisibleOnDate(Date date, CalendarDataManager manager, boolean flag) {
		if(this.days == null) {
			return true;
		} else {
			DayEntry[] entries;
			int length = (entries = this.days).length;

			for(int i = 0; i < length; ++i) {
				DayEntry entry;
				// Date.equals matches exactly to the millisecond; an empty array matches no date.
				// The manager and flag arguments are not consulted.
				if((entry = entries[i]).date.equals(date)) {
					return true;
				}
			}

			return false;
		}
	}

	@Override
	public final boolean isVisible() {
		return true;
	}

	@Override
	public final boolean isInTaskList(TaskListEntry entry) {
		return true;
	}
}
