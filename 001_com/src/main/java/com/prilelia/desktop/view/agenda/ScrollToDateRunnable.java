/*
 * Scrolls the agenda view to its current start date, notifies layout listeners, and then runs the
 * optional callback, which is skipped when null.
 */
package com.prilelia.desktop.view.agenda;

import java.util.Date;

final class ScrollToDateRunnable implements Runnable {
   private Runnable callback;
   private AgendaViewsView view;

   ScrollToDateRunnable(AgendaViewsView view, Runnable callback) {
      this.view = view;
      this.callback = callback;
   }

   @Override
   public final void run() {
      this.view.scrollToVisibleDate((Date) this.view.startDate.get(), false);
      this.view.fireLayoutChanged();
      if (this.callback != null) {
         this.callback.run();
      }

   }
}
