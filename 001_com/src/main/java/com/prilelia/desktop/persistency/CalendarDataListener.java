/*
 * Callback interface with two notifications: calendar data changed, and filter changed.
 */
package com.prilelia.desktop.persistency;

public interface CalendarDataListener {

   void calendarDataChanged();

   void calendarDataFilterChanged();
   
}
