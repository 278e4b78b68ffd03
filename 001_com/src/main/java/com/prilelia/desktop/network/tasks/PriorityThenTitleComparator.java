/*
 * Sorts task items by priority number, lowest first, with priority 0 placed after all others, and
 * breaks ties by display title ignoring case.
 */
package com.prilelia.desktop.network.tasks;

import java.util.Comparator;

import org.apache.commons.lang.StringUtils;

import com.prilelia.desktop.model.TaskItem;
import com.prilelia.desktop.persistency.CalendarDataManager;

/**
 * Comparateur de priorité et titre.
 */
final class PriorityThenTitleComparator implements Comparator {

	private CalendarDataManager store;

    /**
     * @param store stockage
     */
    PriorityThenTitleComparator(CalendarDataManager store) {
		this.store = store;
	}

	@Override
	public int compare(Object object1, Object object2) {
		final TaskItem task1 = (TaskItem)object1;
		final TaskItem task2 = (TaskItem)object2;

		int prio1 = task1.getPriority();
		int prio2 = task2.getPriority();
		if(prio1==prio2){
			return StringUtils.defaultString(task1.getDisplayTitle(store)).
					compareToIgnoreCase(StringUtils.defaultString(task2.getDisplayTitle(store)));
		} else {
			// priorité 0 (aucune) après toutes les autres
			if(prio1==0){
				// Example: priorities 0 and 3 give 1 here, so the 3 comes first; two 0s never
				// reach this branch because equal priorities go to the title comparison.
				return 1;
			}
			if(prio2==0){
				return -1;
			}
			if(prio1<prio2){
				return -1;
			} else {
				return 1;
			}
		}
	}
}
