/*
 * The persisted reminder entity, mapped to table Reminder with an index named ReminderFkEvent over
 * its fkEvent column; it declares no fields of its own and relies on BaseReminder for its state.
 */
package com.prilelia.desktop.model.db;

import com.prilelia.desktop.model.google.ReminderEntity;
import com.prilelia.desktop.model.oauth2.EventListReminder;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;

@Entity
@Table(name = "Reminder",
    indexes = {@Index(name = "ReminderFkEvent", columnList="fkEvent")})
public class Reminder extends BaseReminder {


  public Reminder() {
  }

  // Each constructor that takes arguments only forwards them to the matching BaseReminder
  // constructor.
  public Reminder(Date sendTime) {
    super(sendTime);
  }

  public Reminder(int pk, Date sendTime) {
    super(pk, sendTime);
  }

  public Reminder(ReminderEntity reminderEntity) {
    super(reminderEntity);
  }

  public Reminder(EventListReminder.Overrides reminderEntity) {
    super(reminderEntity);
  }
}
