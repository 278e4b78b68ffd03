/*
 * Replaces every stored Birthday record with records built from three lists of SimpleEvent:
 * birthdays, anniversaries and other dates. run first deletes all rows, then saves one record per
 * event, copying title, start time and contact id. Only the anniversary flag and, for other dates,
 * the type differ between the three passes. The lists must be non-null and hold only SimpleEvent
 * objects, or run throws.
 */
package com.prilelia.desktop.persistency;

import com.prilelia.desktop.model.db.Birthday;
import com.prilelia.desktop.model.db.SimpleEvent;

import java.util.Iterator;
import java.util.List;

final class BirthdaySyncTask implements Runnable {

	private List birthdays;
	private List anniversaries;
	private List otherDates;
	private CalendarDataManager manager;

   BirthdaySyncTask(CalendarDataManager manager, List birthdays, List anniversaries, List otherDates) {
      this.manager = manager;
      this.birthdays = birthdays;
      this.anniversaries = anniversaries;
      this.otherDates = otherDates;
   }

   public final void run() {
      // The condition 1=1 matches every row, so afterwards the table holds only the events passed
      // in; without it a rerun would add the same entries again.
      Database.getInstance().deleteWhere("1=1", Birthday.class, null);
      Iterator iterator = this.birthdays.iterator();

      SimpleEvent event;
      while(iterator.hasNext()) {
         event = (SimpleEvent)iterator.next();
         Birthday birthday = new Birthday();
         birthday.setName(event.getTitle());
         birthday.setBirthday(event.getStartTime());
         birthday.setContactId(event.get_contactId());
         birthday.setAnniversary(false);
         Database.getInstance().save(birthday);
      }

      iterator = this.anniversaries.iterator();

      while(iterator.hasNext()) {
         event = (SimpleEvent)iterator.next();
         Birthday anniversary = new Birthday();
         anniversary.setName(event.getTitle());
         anniversary.setBirthday(event.getStartTime());
         anniversary.setContactId(event.get_contactId());
         anniversary.setAnniversary(true);
         Database.getInstance().save(anniversary);
      }

      iterator = this.otherDates.iterator();

      while(iterator.hasNext()) {
         event = (SimpleEvent)iterator.next();
         Birthday otherDate = new Birthday();
         otherDate.setName(event.getTitle());
         otherDate.setBirthday(event.getStartTime());
         otherDate.setContactId(event.get_contactId());
         otherDate.setAnniversary(false);
         // A missing contact label falls back to the localized otherdate text from the manager's
         // bundle.
         otherDate.setType(event.get_contactLabel() != null?event.get_contactLabel():CalendarDataManager.bundle.getString("otherdate"));
         Database.getInstance().save(otherDate);
      }
   }
}
