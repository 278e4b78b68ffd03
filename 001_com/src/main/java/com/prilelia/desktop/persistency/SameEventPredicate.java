/*
 * Tests whether an item is the same calendar entry as the captured one: events match on primary
 * key and equal start time, tasks on primary key and identifier, where two null identifiers count
 * as equal. Items of different kinds, or of neither kind, never match.
 */
package com.prilelia.desktop.persistency;

import com.prilelia.desktop.model.CalendarItem;
import com.prilelia.desktop.model.TaskItem;
import com.prilelia.desktop.model.db.SimpleEvent;

import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;

final class SameEventPredicate implements Predicate<Object> {

	private final CalendarItem item;

   public SameEventPredicate(CalendarItem item) {
      this.item = item;
   }

   public final boolean test(Object object) {
      boolean same = false;
      CalendarItem other = (CalendarItem)object;
      if(this.item instanceof SimpleEvent && other instanceof SimpleEvent) {
         SimpleEvent event = (SimpleEvent)this.item;
         SimpleEvent otherEvent = (SimpleEvent)other;
         // Comparing start time as well keeps items sharing a key apart, e.g. the same pk at 9:00
         // and at 10:00 is not the same.
         if(event.getPk() == otherEvent.getPk() && event.getStartTime().equals(otherEvent.getStartTime())) {
            same = true;
         }

         return same;
      } else if(this.item instanceof TaskItem && other instanceof TaskItem) {
         TaskItem task = (TaskItem)this.item;
         TaskItem otherTask = (TaskItem)other;
         if(task.getPk() == otherTask.getPk() && StringUtils.equals(task.getIdentifier(), otherTask.getIdentifier())) {
            same = true;
         }

         return same;
      } else {
         return false;
      }
   }
}
