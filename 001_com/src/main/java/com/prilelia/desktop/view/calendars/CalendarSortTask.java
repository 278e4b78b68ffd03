/*
 * Renumbers all calendars by display title, alphabetically and case-insensitively, with null
 * titles treated as empty so they sort first. Only calendars whose stored sort order differs from
 * their new position are collected and passed to the database in one call.
 */
package com.prilelia.desktop.view.calendars;

import com.prilelia.desktop.model.db.Calendar;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

final class CalendarSortTask implements Runnable {
  
  private TreeCalendarView view;
  
  CalendarSortTask(TreeCalendarView view) {
    this.view = view;
  }

  @Override
  public final void run() {
    List<Calendar> toBeUpdated = new ArrayList<Calendar> ();
    List<Calendar> sortedList = new ArrayList<Calendar> (this.view.programSettings.database.getCalendars());
    sortedList.sort((a, b) -> StringUtils.defaultString(a.getDisplayTitle()).
        toLowerCase().compareTo(StringUtils.defaultString(b.getDisplayTitle()).toLowerCase()));
    int counter = 0;
    for (var calendar : sortedList) {
      // Example: titles "alpha", "Beta", "gamma" get 0, 1, 2. If Beta already holds 1, only alpha
      // and gamma are passed on.
      if (calendar.getSortOrder() != counter) {
        calendar.setSortOrder(counter);
        toBeUpdated.add(calendar);
      }
      counter++;
    }
    this.view.programSettings.database.mergeRecurrenceExceptions(toBeUpdated);
  }

}
