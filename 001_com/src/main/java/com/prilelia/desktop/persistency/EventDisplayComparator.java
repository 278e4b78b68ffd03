/*
 * Orders events for display: multi-day events first, then by start time, then, unless the
 * orderallday property is true, by calendar sort order and calendar key, and finally by display
 * title.
 */
package com.prilelia.desktop.persistency;

import com.prilelia.desktop.model.db.SimpleEvent;

import java.util.Comparator;

final class EventDisplayComparator implements Comparator {

	private CalendarEventStore store;

   EventDisplayComparator(CalendarEventStore store) {
      this.store = store;
   }

   public final int compare(Object first, Object second) {
      SimpleEvent event1 = (SimpleEvent)first;
      SimpleEvent event2 = (SimpleEvent)second;
      boolean firstSpans = CalendarEventStore.isSpanningDays(event1);
      boolean secondSpans = CalendarEventStore.isSpanningDays(event2);
      int result = 0;
      if(firstSpans && !secondSpans) {
         result = -1;
      } else if(!firstSpans && secondSpans) {
         result = 1;
      } else if(!firstSpans || !secondSpans) {
         result = event1.getStartTime().compareTo(event2.getStartTime());
      }

      boolean orderAllDay = PropertyUtils.getBooleanPropertyOrDefault("orderallday", false);
      if(result == 0 && !orderAllDay) {
         result = Integer.compare(this.store.getSortOrderOf(event1), this.store.getSortOrderOf(event2));
         if(result == 0) {
            result = Integer.compare(event1.getFkCalendar(), event2.getFkCalendar());
         }
      }

      if(result == 0) {
         result = event1.getDisplayTitle(null).compareTo(event2.getDisplayTitle(null));
      }

      return result;
   }
}
