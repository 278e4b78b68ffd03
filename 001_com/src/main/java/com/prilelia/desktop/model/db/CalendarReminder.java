/*
 * Persisted reminder belonging to one calendar by fkCalendar, holding an offset in days, hours and
 * minutes, an optional absolute time and a method. It turns that offset into a fire time for timed
 * and all-day events and copies itself into a Reminder.
 */
package com.prilelia.desktop.model.db;

import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.IntPair;
import com.prilelia.desktop.persistency.PropertyUtils;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

@Entity
public class CalendarReminder implements PrimaryKeyed {

    /**
     * Primary key, assigned by the database.
     */
    @Id
    @GeneratedValue(strategy= GenerationType.IDENTITY)
    public int pk;
    private int fkCalendar;

    private int days;
    private int hours;

    /**
     * Absolute reminder time specified by the user.
     */
    private Date absoluteTime;

    private BaseReminder.ReminderMethod method;

    @Override
    public int getPk() {
        return pk;
    }

    @Override
    public void setPk(int pk) {
        this.pk = pk;
    }

    public int getFkCalendar() {
        return fkCalendar;
    }

    public void setFkCalendar(int fkCalendar) {
        this.fkCalendar = fkCalendar;
    }


    public int getDays() {
        return days;
    }

    public int getInMinutes() {
        // Example: days=1, hours=2, minutes=30 gives (1*24+2)*60+30 = 1590 minutes.
        return ((days*24+hours)*60+minutes);
    }

    public int getInMinutes(Date date) {
        return getInMinutes();
    }

    /**
     * Timed events fire the offset before the event start. All-day events first move the date to
     * the "remindersallday" time of day (default 12:00), with seconds and milliseconds cleared,
     * then subtract the offset; with 1440 minutes that is noon the previous day.
     */
    public Date getReminderDate(Date date, boolean allDay, CalendarDataManager calendarDataManager) {
        if (allDay) {
            IntPair remInTime = PropertyUtils.getTimeOfDayProperty("remindersallday", "12:00");
            java.util.Calendar cal = calendarDataManager.getCalendar();
            cal.setTime(date);
            cal.set(java.util.Calendar.HOUR_OF_DAY, remInTime.x);
            cal.set(java.util.Calendar.MINUTE, remInTime.y);
            cal.set(java.util.Calendar.SECOND, 0);
            cal.set(java.util.Calendar.MILLISECOND, 0);
            // The 60L factor makes the millisecond product a long, so large offsets do not
            // overflow int.
            return new Date(cal.getTime().getTime()-getInMinutes()*60L*1000L);
        } else {
            return new Date(date.getTime()-getInMinutes()*60L*1000L);
        }
    }

    private int minutes;

    /**
     * A null or DEFAULT method is reported as POPUP; getAsReminder copies this resolved value.
     */
    public BaseReminder.ReminderMethod getMethod() {
        if (method==null || method==BaseReminder.ReminderMethod.DEFAULT) {
            return BaseReminder.ReminderMethod.POPUP;
        } else {
            return method;
        }
    }

    public void setMethod(BaseReminder.ReminderMethod method) {
        this.method = method;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public int getHours() {
        return hours;
    }

    public void setHours(int hours) {
        this.hours = hours;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }


    public Date getAbsoluteTime() {
        return absoluteTime;
    }

    public void setAbsoluteTime(Date absoluteTime) {
        this.absoluteTime = absoluteTime;
    }

    public Reminder getAsReminder() {
        Reminder result = new Reminder();
        result.setMethod(getMethod());
        result.setDays(getDays());
        result.setHours(getHours());
        result.setMinutes(getMinutes());
        result.setAbsoluteTime(getAbsoluteTime());
        return result;
    }

}
