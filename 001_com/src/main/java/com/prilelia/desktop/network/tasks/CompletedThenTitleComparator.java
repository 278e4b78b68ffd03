/*
 * Sorts task items with unfinished ones first, then by display title resolved through the data
 * manager, ignoring case.
 */
package com.prilelia.desktop.network.tasks;

import java.util.Comparator;

import org.apache.commons.lang.StringUtils;

import com.prilelia.desktop.model.TaskItem;
import com.prilelia.desktop.persistency.CalendarDataManager;

final class CompletedThenTitleComparator implements Comparator {

	private CalendarDataManager store;

    /**
     * @param store stockage
     */
    CompletedThenTitleComparator(CalendarDataManager store) {
		this.store = store;
	}

	@Override
	public int compare(Object object1, Object object2) {
		final TaskItem task1 = (TaskItem)object1;
		final TaskItem task2 = (TaskItem)object2;

		boolean completed1 = task1.isCompleted();
		boolean completed2 = task2.isCompleted();
		if(completed1==completed2){
			// Null titles become empty strings, so an untitled task sorts before any titled one in
			// the same completion group.
			return StringUtils.defaultString(task1.getDisplayTitle(store)).
					compareToIgnoreCase(StringUtils.defaultString(task2.getDisplayTitle(store)));
		} else if(completed1){
			// A finished first item goes after an unfinished second one.
			return 1;
		} else {
			return -1;
		}
	}

}
