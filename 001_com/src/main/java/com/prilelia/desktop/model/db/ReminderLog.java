/*
 * Records one reminder log entry: the kind of event, the event key or a system flag, the text
 * shown, when it was shown, and the sound and volume used. The two constructors that take values
 * also snapshot how many rows the SavedNotification and SnoozedReminder tables hold at that
 * moment, through the Database singleton. Each entry built that way keeps the counts as they were
 * at its creation. makeStringList turns a list of notification items into one space-separated
 * string of their keys.
 */
package com.prilelia.desktop.model.db;

import com.prilelia.desktop.model.NotificationItem;
import com.prilelia.desktop.persistency.Database;

import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

@Entity
public class ReminderLog implements PrimaryKeyed {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  public int pk;

  @Override
  public int getPk() {
    return pk;
  }

  @Override
  public void setPk(int pk) {
    this.pk = pk;
  }

  private Date displaytime;
  private String eventpk;
  @Column(length = 32000)
  private String remindertext;
  private boolean systemevent;
  private String sound;
  private int volume;
  private int activeReminders;
  private int snoozedReminders;

  private ReminderLogType reminderLogType;

  public enum ReminderLogType {
    UNKNOWN, BOOT, START_SERVICE, STATUSBAR_DISPLAY, POPUP_DISPLAY, SNOOZED, ERROR,
    TASK_CHECKED, EVENT_COMPLETED, DISMISSED, POPUP_REPEAT,
    SNOOZE_CREATE, SNOOZE_REMOVE, MUTE, UNMUTE
  }

  /**
   * Leaves both counts at zero, since loadCurrentDatabaseState is not called here.
   */
  public ReminderLog() {
  }

  /**
   * Takes an event key, sound and volume; systemevent stays false.
   */
  public ReminderLog(ReminderLogType reminderLogType, String eventpk, String remindertext,
      Date displaytime, String sound, int volume) {
    this.reminderLogType = reminderLogType;
    this.eventpk = eventpk;
    this.remindertext = remindertext;
    this.displaytime = displaytime;
    this.sound = sound;
    this.volume = volume;
    loadCurrentDatabaseState();
  }

  /**
   * Takes no event key, sound or volume, so eventpk and sound stay null and volume stays zero.
   */
  public ReminderLog(ReminderLogType reminderLogType, boolean systemevent, String remindertext, Date displaytime) {
    this.reminderLogType = reminderLogType;
    this.systemevent = systemevent;
    this.remindertext = remindertext;
    this.displaytime = displaytime;
    loadCurrentDatabaseState();
  }

  /**
   * Runs two COUNT queries at construction time, so building a log entry reads the database; the
   * counts reflect the tables at that instant and do not follow later changes.
   */
  private void loadCurrentDatabaseState() {
    this.activeReminders = Database.getInstance().queryInt("SELECT COUNT(*) FROM SavedNotification");
    this.snoozedReminders = Database.getInstance().queryInt("SELECT COUNT(*) FROM SnoozedReminder");
  }

  public Date getDisplaytime() {
    return displaytime;
  }

  public void setDisplaytime(Date displaytime) {
    this.displaytime = displaytime;
  }

  public String getEventpk() {
    return eventpk;
  }

  public void setEventpk(String eventpk) {
    this.eventpk = eventpk;
  }

  public String getRemindertext() {
    return remindertext;
  }

  public void setRemindertext(String remindertext) {
    this.remindertext = remindertext;
  }

  public boolean isSystemevent() {
    return systemevent;
  }

  public void setSystemevent(boolean systemevent) {
    this.systemevent = systemevent;
  }

  public String getSound() {
    return sound;
  }

  public void setSound(String sound) {
    this.sound = sound;
  }

  public int getVolume() {
    return volume;
  }

  public void setVolume(int volume) {
    this.volume = volume;
  }

  public ReminderLogType getReminderLogType() {
    return reminderLogType;
  }

  /**
   * Joins each item's intentPk in list order with single spaces and no space at either end; for
   * keys 12 and 15 it gives "12 15", and an empty list gives an empty string.
   */
  public static String makeStringList(List<NotificationItem> lst) {
    StringBuffer buffer = new StringBuffer();
    for (NotificationItem item: lst) {
      if (buffer.length() > 0) buffer.append(" ");
      buffer.append(item.intentPk);
    }
    return buffer.toString();
  }

  public int getActiveReminders() {
    return activeReminders;
  }

  public int getSnoozedReminders() {
    return snoozedReminders;
  }
}
