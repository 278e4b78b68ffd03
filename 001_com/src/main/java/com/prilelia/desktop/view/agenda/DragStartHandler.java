/*
 * Records the mouse's y position when a press starts a drag, which gives the drag scroll handler
 * its first reference point.
 */
package com.prilelia.desktop.view.agenda;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

final class DragStartHandler implements EventHandler<MouseEvent> {
   private ScrollPaneDates dates;

   DragStartHandler(ScrollPaneDates dates) {
      this.dates = dates;
   }

   @Override
   public final void handle(MouseEvent event) {
      this.dates.scrollPosition = event.getY();
   }
}
