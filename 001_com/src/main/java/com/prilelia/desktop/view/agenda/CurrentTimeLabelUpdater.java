/*
 * Refreshes a current-time label with the calendar's "now", formatted in its time zone, and then
 * reschedules the row's timeUpdater for the next whole minute.
 */
package com.prilelia.desktop.view.agenda;

import com.prilelia.desktop.foundation.TimerScheduler;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.CalendarEventStore;

import java.util.Date;

import javafx.application.Platform;
import javafx.scene.control.Label;

final class CurrentTimeLabelUpdater implements Runnable {
   private CurrentTimeRow row;
   private Label label;
   private CalendarDataManager calendarData;

   CurrentTimeLabelUpdater(CurrentTimeRow row, Label label, CalendarDataManager calendarData) {
      this.row = row;
      this.label = label;
      this.calendarData = calendarData;
   }

   @Override
   public final void run() {
      // Label changes must happen on the JavaFX application thread, so both the update and the
      // rescheduling are posted with runLater.
      Platform.runLater(() -> {
         // Integer division truncates to whole minutes before one minute is added; for example,
         // 125300 ms becomes 120000 + 60000 = 180000.
         this.label.setText(CalendarEventStore.createTimeFormat(this.calendarData.getTimeZone()).format(this.calendarData.getNow()));
         // schedule the next update at the start of the next minute
         TimerScheduler.scheduleAt(this.row, this.row.timeUpdater, new Date(new Date().getTime() / 60000L * 60000L + 60000L));
      });
   }
}
