/*
 * Sorts task items by their display title without priority, resolved through the data manager,
 * ignoring case.
 */
package com.prilelia.desktop.network.tasks;

import java.util.Comparator;

import org.apache.commons.lang.StringUtils;

import com.prilelia.desktop.model.TaskItem;
import com.prilelia.desktop.persistency.CalendarDataManager;

/**
 * Comparateur par nom de tache (sans priorite).
 */
final class TitleWithoutPriorityComparator implements Comparator {
	
	/** stockage. */
	private CalendarDataManager store;

    /**
     * @param store stockage
     */
    TitleWithoutPriorityComparator(CalendarDataManager store) {
		this.store = store;
	}

	@Override
	public int compare(Object object1, Object object2) {
		final TaskItem ti1 = (TaskItem)object1;
		final TaskItem ti2 = (TaskItem)object2;
		// Null titles are turned into empty strings first, so untitled items sort ahead of titled
		// ones and no null reaches compareToIgnoreCase.
		return StringUtils.defaultString(ti1.getDisplayTitleWithoutPriority(store)).
				compareToIgnoreCase(StringUtils.defaultString(ti2.getDisplayTitleWithoutPriority(store)));
	}

}
