/*
 * Keeps saved notifications and snoozed reminders in the database in step with the events and
 * tasks their keys point to, and signals listeners through changeNotifier. Saving replaces any row
 * with the same key, getNotifications prunes rows for finished tasks, and cleanUpNotifications
 * removes rows whose event or task is gone or done, logging each removal. The CalendarDataManager
 * passed in supplies the current time, event lookup and task lookup.
 */
package com.prilelia.desktop.model;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.foundation.ListenerRegistry;
import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.model.db.ReminderLog;
import com.prilelia.desktop.model.db.ReminderLog.ReminderLogType;
import com.prilelia.desktop.model.db.SavedNotification;
import com.prilelia.desktop.model.db.SnoozedReminder;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.Database;
import com.prilelia.desktop.persistency.PropertyUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public final class NotificationsManager {

  private CalendarDataManager calendarData;
  public ListenerRegistry<NotificationsManager.ChangeType> changeNotifier = new ListenerRegistry<NotificationsManager.ChangeType>();

  /**
   * Deleting the old row with the same eventPk first means saving one key twice leaves a single
   * row. NEWREMINDER fires after the save.
   */
  private void saveNotification(NotificationItem notification) {
    SavedNotification saved = new SavedNotification(notification);
    Database.getInstance().deleteWhereArgs("eventPk=?", SavedNotification.class, saved.getEventPk());
    Database.getInstance().save(saved);
    Logger.getGlobal().info("Added SavedNotification for " + notification.intentPk);
    changeNotifier.fireChanged(new NotificationsManager.ChangeType[] {NotificationsManager.ChangeType.NEWREMINDER});
  }

  public final void addReminder(NotificationItem notification, ConvertTranslations translations) {
    // This fires DISMISS. The getNotifications call below is made for its side effect of pruning
    // finished task rows; the item itself is not saved here.
    removeNotification(notification.intentPk);
    this.getNotifications().size();
  }

  public final void removeNotification(String s) {
    Database.getInstance().deleteWhereArgs("eventPk=?", SavedNotification.class, s);
    changeNotifier.fireChanged(new NotificationsManager.ChangeType[] {NotificationsManager.ChangeType.DISMISS});
  }

  /**
   * A SavedNotification goes through the public key-based removal. A SnoozedReminder has its row
   * deleted and a SNOOZE_REMOVE entry logged. Either way DISMISS fires again at the end, so
   * listeners get it twice.
   */
  private void removeNotification(EventPkHolder h) {
    if (h instanceof SavedNotification) {
      removeNotification(h.getEventPk());
    }

    if (h instanceof SnoozedReminder) {
      String eventPk = h.getEventPk();
      Database.getInstance().deleteWhereArgs("eventPk=?", SnoozedReminder.class, eventPk);
      Database.getInstance().save(new ReminderLog(ReminderLog.ReminderLogType.SNOOZE_REMOVE, eventPk, "(nm) Removed snoozed reminder", new Date(), null, 0));
      changeNotifier.fireChanged(new NotificationsManager.ChangeType[] {NotificationsManager.ChangeType.DISMISS});

    }

    Logger.getGlobal().info("Removed SavedNotification for " + h.getEventPk());
    changeNotifier.fireChanged(new NotificationsManager.ChangeType[] {NotificationsManager.ChangeType.DISMISS});
  }

  public final void cleanUpNotifications() {
    // With remautodispastev on (default off), reminders whose event has already ended are removed
    // as well, even if the event is not deleted.
    boolean removeOldNotifications = PropertyUtils.getBooleanPropertyOrDefault("remautodispastev", false);
    Date now = this.calendarData.getNow();

    List<EventPkHolder> holders = new ArrayList<EventPkHolder>();
    holders.addAll(Database.getInstance().selectWhere(SavedNotification.class, "1=1", null));
    holders.addAll(Database.getInstance().selectWhere(SnoozedReminder.class, "1=1", null));
    for (EventPkHolder h : holders) {
      try {
        // dismiss becomes true once an event or a task exists for the key; only holders with
        // neither reach the final removal below.
        boolean dismiss = false;
        Event e = this.calendarData.getEventByUrl(h.getEventPk());
        if (e != null) {
          dismiss = true;
          if (e.isDeleted() || (removeOldNotifications && e.getEndTime().before(now))) {
            this.removeNotification(h);
            Database.getInstance().save(new ReminderLog(h instanceof SavedNotification ? ReminderLog.ReminderLogType.DISMISSED : ReminderLog.ReminderLogType.SNOOZE_REMOVE, h.getEventPk(), "Event was deleted and notification will be removed", new Date(), null, 0));
          }
        }

        TaskItem t = this.calendarData.getNetworkService().findTaskByIntentPk(h.getEventPk());
        if (t != null) {
          dismiss = true;
          if (t.isCompleted() || t.isDeleted()) {
            this.removeNotification(h);
            Database.getInstance().save(new ReminderLog(h instanceof SavedNotification ? ReminderLog.ReminderLogType.DISMISSED : ReminderLog.ReminderLogType.SNOOZE_REMOVE, h.getEventPk(), "Task was completed or deleted and notification will be removed", new Date(), null, 0));
          }
        }

        // The key testnotification is exempt, so a test reminder with no event or task survives
        // cleanup.
        if (!dismiss && !StringUtils.equals("testnotification", h.getEventPk())) {
          this.removeNotification(h);
          Database.getInstance().save(new ReminderLog(h instanceof SavedNotification ? ReminderLog.ReminderLogType.DISMISSED : ReminderLog.ReminderLogType.SNOOZE_REMOVE, h.getEventPk(), "Event was not found any more and notification will be removed", new Date(), null, 0));
        }
      } catch (ParseException e) {
        e.printStackTrace();
      }
    }
  }

  public NotificationsManager(CalendarDataManager calendarData) {
    super();
    this.calendarData = calendarData;
  }

  @NotNull
  public final List<NotificationItem> getNotifications() {
    List<SavedNotification> saved = Database.getInstance().selectWhere(SavedNotification.class, "1=1", null);
    List<NotificationItem> converted = new ArrayList<NotificationItem>();

    for (SavedNotification n : saved) {
      TaskItem taskItem;
      // A row whose task is completed, or has no past reminders, is deleted instead of returned,
      // and no change event fires for that deletion. Rows with no matching task are returned.
      if ((taskItem = this.calendarData.getNetworkService().findTaskByIntentPk(n.getEventPk())) != null && (taskItem.isCompleted() || !taskItem.isHasPastReminders(this.calendarData))) {
        Database.getInstance().deleteEntity(n);
      } else {
        converted.add(n.returnAsNotification());
      }
    }
    return converted;
  }

  /**
   * Each item is saved separately, so NEWREMINDER fires once per item and not at all for an empty
   * list.
   */
  public final void addNotifications(final List<NotificationItem> notifications) {
    for (NotificationItem n : notifications) {
      saveNotification(n);
    }
  }

  public final void dismissByPk(String pk) {
    Database.getInstance().deleteWhere("eventPk=?", SavedNotification.class, Collections.<String> singletonList(pk));
    changeNotifier.fireChanged(new NotificationsManager.ChangeType[] {NotificationsManager.ChangeType.DISMISS});
  }


	/**
	 * DISMISS marks removals and NEWREMINDER additions; this class never fires OTHER.
	 */
	public enum ChangeType {
	    DISMISS,
	    NEWREMINDER,
	    OTHER
	}
}
