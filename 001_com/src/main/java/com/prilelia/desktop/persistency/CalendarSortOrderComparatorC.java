/*
 * Compares two Calendar objects by sort order, lowest first, e.g. -2 before 0 before 3; anything
 * other than a Calendar throws ClassCastException from the casts.
 */
package com.prilelia.desktop.persistency;

import com.prilelia.desktop.model.db.Calendar;

import java.util.Comparator;

final class CalendarSortOrderComparatorC implements Comparator {

	private CalendarDataManager manager;

   CalendarSortOrderComparatorC(CalendarDataManager manager) {
      this.manager = manager;
   }

   public final int compare(Object first, Object second) {
      Calendar calendar1 = (Calendar)first;
      Calendar calendar2 = (Calendar)second;
      return Integer.compare(calendar1.getSortOrder(), calendar2.getSortOrder());
   }
}
