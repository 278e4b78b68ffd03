/*
 * Recurrence frequencies: daily, weekly, monthly, yearly, or CUSTOM.
 */
package com.prilelia.desktop.model;

public enum RecurrenceFreqType {
  DAILY, WEEKLY, MONTHLY, YEARLY, CUSTOM
}
