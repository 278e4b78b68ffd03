/*
 * Orders task items by due date in the store's time zone, then uses priority, reminders and title
 * as tie-breakers, with the priority and reminder stages switchable by constructor flags. Reminder
 * lists are loaded once per item and cached for the comparator's life, so later reminder changes
 * are not seen by that instance.
 */
package com.prilelia.desktop.network.tasks;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import com.prilelia.desktop.model.TaskItem;
import com.prilelia.desktop.persistency.CalendarDataManager;

final class TaskSortComparator implements Comparator<TaskItem> {

    private final CalendarDataManager store;
    private boolean reversed;
	private boolean comparePriority;
	private boolean compareReminders;
	private boolean nullDatesFirst;
	/**
	 * Null unless compareReminders is true; it is only read under that flag.
	 */
	private Map<TaskItem, List<Date>> reminderCache;

    /**
     * @param store stockage
     * @param reversed si vrai, dates d'échéance par ordre croissant, sinon décroissant
     * @param comparePriority comparer les priorites
     * @param compareReminders comparer les rappels
     * @param nullDatesFirst date null en premier
     */
    public TaskSortComparator(CalendarDataManager store, boolean reversed, boolean comparePriority, boolean compareReminders, boolean nullDatesFirst) {
        this.store = store;
        this.reversed = reversed;
        this.comparePriority = comparePriority;
		this.compareReminders = compareReminders;
		this.nullDatesFirst = nullDatesFirst;
		if (compareReminders) {
			this.reminderCache = new Hashtable<>();
		}
    }

    @Override
    public int compare(TaskItem o1, TaskItem o2) {
        int result = 0;
        Date date1 = o1.getDueDateAsDate(store.getTimeZone());
        Date date2 = o2.getDueDateAsDate(store.getTimeZone());
		// With reversed true the earlier due date comes first, otherwise the later one; if either
		// date is null the result stays 0 here.
		if ((date1 != null) && (date2 != null)) {
			if (reversed) {
				result = date1.compareTo(date2);
			} else {
				result = date2.compareTo(date1);
			}
		}
		// first show tasks without due date:
		if (nullDatesFirst) {
			// With nullDatesFirst, a task without a due date goes before one with a date, ahead of
			// any tie-breaking.
			if (date1 == null && date2 != null) {
				return -1;
			}
			if (date1 != null && date2 == null) {
				return 1;
			}
		}
		// equal due dates: compare further
		if (result == 0) {
			// Reached with exactly one null date only when nullDatesFirst is false, and the
			// undated task then goes last.
			if (date1 == null && date2 != null) {
				return 1;
			}
			if (date1 != null && date2 == null) {
				return -1;
			}

			if (comparePriority) {
				int prio1 = o1.getPriority();
				int prio2 = o2.getPriority();
				if (prio1 != prio2) {
					// Priority 0 is treated as 6 so it sorts after the others; e.g. 0 vs 2 becomes
					// 6 vs 2 and returns 1.
					if (prio1 == 0) {
						prio1 = 6;
					}
					if (prio2 == 0) {
						prio2 = 6;
					}
					if (prio1 < prio2) {
						return -1;
					} else {
						return 1;
					}
				}
			}

			if (compareReminders) {
				List<Date> reminders1;
				// The cache holds an empty list for null results, but on a first lookup the local
				// variable can still be null, hence the null checks below.
				if ((reminders1 = reminderCache.get(o1)) == null) {
					reminders1 = o1.getReminders(store.getTimeZone(), store, false, null);
					// put always, also if the list is null
					reminderCache.put(o1, reminders1 != null ? reminders1 : Collections.emptyList());
				}
				List<Date> reminders2;
				if ((reminders2 = reminderCache.get(o2)) == null) {
					reminders2 = o2.getReminders(store.getTimeZone(), store, false, null);
					// put always, also if the list is null
					reminderCache.put(o2, reminders2 != null ? reminders2 : Collections.emptyList());
				}
				// A task with at least one reminder goes before one with none; when both have
				// none, the comparison falls through to the title.
				if (reminders1 != null && reminders1.size() > 0 &&
						(reminders2 == null || reminders2.size() == 0)) {
					return -1;
				}
				if (reminders2 != null && reminders2.size() > 0 &&
						(reminders1 == null || reminders1.size() == 0)) {
					return 1;
				}
				if (reminders1 != null && reminders1.size() > 0 &&
						(reminders2 != null && reminders2.size() > 0)) {
					Date earliestDate1 = null;
					Date earliestDate2 = null;
					for (Date date : reminders1) {
						if (earliestDate1 == null || date.before(earliestDate1)) {
							earliestDate1 = date;
						}
					}
					for (Date date : reminders2) {
						if (earliestDate2 == null || date.before(earliestDate2)) {
							earliestDate2 = date;
						}
					}
					// Both lists are non-empty here, so the task whose earliest reminder is sooner
					// comes first.
					return earliestDate1.compareTo(earliestDate2);
				}
			}

            // otherwise sort by title
            String title1, title2;
            if ((title1 = o1.getDisplayTitleWithPriority(store)) == null) {
                title1 = "";
            }
            if ((title2 = o2.getDisplayTitleWithPriority(store)) == null) {
                title2 = "";
            }
            result = title1.compareTo(title2);
        }
        return result;
    }
}
