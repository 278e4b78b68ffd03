/*
 * Stores one default reminder for a calendar: the calendar's key, an offset in minutes and a
 * reminder method. It turns that into a Reminder on request.
 */
package com.prilelia.desktop.model.db;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

@Entity
public class GoogleCalendarDefaultReminder implements PrimaryKeyed {

    @Id
    @GeneratedValue(strategy=GenerationType.IDENTITY)
    public int pk;

    @Override
    public int getPk() {
        return pk;
    }
    @Override
    public void setPk(int pk) {
        this.pk = pk;
    }

    private int fkCalendar;

    private int minutes;

    private BaseReminder.ReminderMethod method;

    public int getFkCalendar() {
        return fkCalendar;
    }

    public void setFkCalendar(int fkCalendar) {
        this.fkCalendar = fkCalendar;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public BaseReminder.ReminderMethod getMethod() {
        return method;
    }

    public void setMethod(BaseReminder.ReminderMethod method) {
        this.method = method;
    }

	/**
	 * Builds a new Reminder on each call. Days and hours are zeroed and the absolute time is
	 * cleared, so the offset comes only from minutes. For example, 90 minutes gives days 0, hours
	 * 0, minutes 90. The flag marks the reminder as coming from a calendar default.
	 */
	public Reminder getAsReminder() {
		final Reminder reminder = new Reminder();
		reminder.setMethod(getMethod());
		reminder.setDays(0);
		reminder.setHours(0);
		reminder.setMinutes(getMinutes());
		reminder.setAbsoluteTime(null);
        reminder.set_googleCalendarDefaultReminder(true);
		return reminder;
	}

}
