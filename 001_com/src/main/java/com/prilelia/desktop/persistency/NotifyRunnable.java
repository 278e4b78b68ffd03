/*
 * Posted via Platform.runLater, it tells the task's manager that the filter changed.
 */
package com.prilelia.desktop.persistency;

final class NotifyRunnable implements Runnable {

	private UnlockAndNotifyTask task;

   NotifyRunnable(UnlockAndNotifyTask task) {
      this.task = task;
   }

   public final void run() {
      this.task.manager.notifyFilterChanged();
   }
}
