/*
 * A persisted note that belongs to a notebook through fkNoteBook and carries an identifier, an
 * update date, a title, body content and three reminder values. The contentLoaded flag is stored
 * apart from content, and nothing here changes one when the other is set. Title and content
 * columns are widened to 32000 characters.
 */
package com.prilelia.desktop.model.db;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

@Entity
public class Note implements PrimaryKeyed {

  /**
   * No-argument constructor; every field starts at its Java default of 0, null or false.
   */
  public Note() {
  }

  /**
   * Filled by the database on insert through an identity column.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private int pk;

  private int fkNoteBook;

  private String identifier;

  private Date updated;

  @Column(length = 32000)
  private String title;

  private boolean contentLoaded;

  @Column(length = 32000)
  private String content;

  /**
   * The three reminder values are plain longs, so an unset value reads as 0 rather than null.
   */
  private long reminderOrder;

  private long reminderTime;

  private long reminderDoneTime;

  @Override
  public int getPk() {
    return this.pk;
  }

  @Override
  public void setPk(int pk) {
    this.pk = pk;
  }

  public int getFkNoteBook() {
    return fkNoteBook;
  }

  public void setFkNoteBook(int fkNoteBook) {
    this.fkNoteBook = fkNoteBook;
  }

  public String getIdentifier() {
    return identifier;
  }

  public void setIdentifier(String identifier) {
    this.identifier = identifier;
  }

  public Date getUpdated() {
    return updated;
  }

  public void setUpdated(Date updated) {
    this.updated = updated;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public boolean isContentLoaded() {
    return contentLoaded;
  }

  public void setContentLoaded(boolean contentLoaded) {
    this.contentLoaded = contentLoaded;
  }

  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }

  public long getReminderOrder() {
    return reminderOrder;
  }

  public void setReminderOrder(long reminderOrder) {
    this.reminderOrder = reminderOrder;
  }

  public long getReminderTime() {
    return reminderTime;
  }

  public void setReminderTime(long reminderTime) {
    this.reminderTime = reminderTime;
  }

  public long getReminderDoneTime() {
    return reminderDoneTime;
  }

  public void setReminderDoneTime(long reminderDoneTime) {
    this.reminderDoneTime = reminderDoneTime;
  }

  /**
   * Returns the title as it is, so a note without a title yields null.
   */
  @Override
  public String toString() {
    return getTitle();
  }
}
