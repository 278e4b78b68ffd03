package com.prilelia.desktop.persistency;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Logger;

final class BlockingRejectionHandler implements RejectedExecutionHandler {
   /**
    * Called when the executor refuses a task. Instead of dropping it, the submitting thread waits
    * for queue space.
    */
   public final void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
      try {
         Logger.getGlobal().warning("CalendarData.executorService blocked");
         // block the current thread until the queue has room instead of discarding the task
         executor.getQueue().put(runnable);
      } catch (InterruptedException e) {
         // On interruption the task is not queued; only the message is printed.
         System.err.println(e.getMessage());
      }

   }
}
