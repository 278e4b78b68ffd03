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
   private CalendarDataManager clockSetting;

   CurrentTimeLabelUpdater(CurrentTimeRow row, Label label, CalendarDataManager clockSetting) {
      this.row = row;
      this.label = label;
      this.clockSetting = clockSetting;
   }

   @Override
   public final void run() {
      Label timeLabel = this.label;
      CalendarDataManager dataManager = this.clockSetting;
      Platform.runLater(() -> {
         timeLabel.setText(CalendarEventStore.createTimeFormat(dataManager.getTimeZone()).format(dataManager.getNow()));
         // schedule the next update at the start of the next minute
         TimerScheduler.scheduleAt(this.row, this.row.timeUpdater, new Date(new Date().getTime() / 60000L * 60000L + 60000L));
      });
   }
}
