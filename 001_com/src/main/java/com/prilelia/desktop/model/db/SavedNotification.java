/*
 * A persisted copy of a shown notification: its text, event key, repeat count and missed flag. The
 * constructor copies these from a NotificationItem, and returnAsNotification builds a new
 * NotificationItem from them, so a notification can be stored and later rebuilt with the same
 * field mapping in both directions.
 */
package com.prilelia.desktop.model.db;

import com.prilelia.desktop.model.EventPkHolder;
import com.prilelia.desktop.model.NotificationItem;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

@Entity
public class SavedNotification implements EventPkHolder, PrimaryKeyed {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  public int pk;
  @Override
  public int getPk() {
    return this.pk;
  }

  @Override
  public void setPk(int pk) {
    this.pk = pk;
  }

  public SavedNotification() {
  }

  /**
   * Field mapping: title becomes contentText, intentPk becomes eventPk, position becomes
   * repeatcount and selected becomes missedreminder; ni.title must be non-null because toString is
   * called on it.
   */
  public SavedNotification(NotificationItem ni) {
    this.contentText = ni.title.toString();
    this.eventPk = ni.intentPk;
    this.repeatcount = ni.position;
    this.missedreminder = ni.selected;
  }

  public String getContentText() {
    return contentText;
  }

  public void setContentText(String contentText) {
    this.contentText = contentText;
  }

  @Override
  public String getEventPk() {
    return eventPk;
  }

  public int getRepeatcount() {
    return repeatcount;
  }

  public boolean isMissedreminder() {
    return missedreminder;
  }

  public void setEventPk(String eventPk) {
    this.eventPk = eventPk;
  }

  public void setRepeatcount(int repeatcount) {
    this.repeatcount = repeatcount;
  }

  public void setMissedreminder(boolean missedreminder) {
    this.missedreminder = missedreminder;
  }

  @Column(length = 32000)
  private String contentText;

  private String eventPk;

  private int repeatcount;

  private boolean missedreminder;

  /**
   * Returns a new item on each call, built from the stored fields.
   */
  public NotificationItem returnAsNotification() {
    final NotificationItem ni =
        new NotificationItem(this.getContentText(), this.getEventPk(), this.getRepeatcount(), this.isMissedreminder());
    return ni;
  }
}
