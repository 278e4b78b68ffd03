/*
 * Orders events by start date, falling back to the start of the parsed recurrence in the store's
 * time zone, and then to the epoch when neither exists. Equal starts are ordered by display title.
 */
package com.prilelia.desktop.persistency;

import com.prilelia.desktop.model.db.SimpleEvent;

import java.util.Comparator;
import java.util.Date;

final class EventStartComparator implements Comparator {

	private CalendarEventStore store;

   EventStartComparator(CalendarEventStore store) {
      this.store = store;
   }

   public final int compare(Object first, Object second) {
      SimpleEvent event1 = (SimpleEvent)first;
      SimpleEvent event2 = (SimpleEvent)second;
      Date start;
      if(event1 != null) {
         start = event1.getStartTime();
      } else {
         start = null;
      }

      // recurring events without start time use the start of their recurrence
      if(start == null && event1.get_parsedRecurrence() != null) {
         start = event1.get_parsedRecurrence().getStartDateTime(this.store.getTimeZone());
      }

      Date start1 = start;
      if(start == null) {
         // Epoch zero (0 ms) makes an event with no known start compare below any event with a
         // positive start time, e.g. 0 is less than 1,000 ms.
         start1 = new Date(0L);
      }

      if(event2 != null) {
         start = event2.getStartTime();
      } else {
         start = null;
      }

      if(start == null && event2.get_parsedRecurrence() != null) {
         start = event2.get_parsedRecurrence().getStartDateTime(this.store.getTimeZone());
      }

      Date start2 = start;
      if(start == null) {
         start2 = new Date(0L);
      }

      int result;
      result = start1.compareTo(start2);
      if(result == 0) {
         // Display titles are compared with String.compareTo, so this final ordering is
         // case-sensitive.
         result = event1.getDisplayTitle(null).compareTo(event2.getDisplayTitle(null));
      }

      return result;
   }
}
