/*
 * Scrolls the agenda view while the mouse is dragged, turning the pixel distance since the
 * previous event into a change of the vertical scroll value.
 */
package com.prilelia.desktop.view.agenda;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

final class DragScrollHandler implements EventHandler<MouseEvent> {
   private ScrollPaneDates dates;
   private AgendaViewsView view;

   DragScrollHandler(ScrollPaneDates dates, AgendaViewsView view) {
      this.dates = dates;
      this.view = view;
   }

   @Override
   public final void handle(MouseEvent event) {
      double delta = this.dates.scrollPosition - event.getY();
      // The position is stored so the next event measures only its own movement.
      this.dates.scrollPosition = event.getY();
      // Dividing by content height minus viewport height maps pixels onto the 0 to 1 range; a 30px
      // upward drag with 1030px content in a 430px view adds 0.05.
      this.view.setVvalue(this.view.getVvalue() + delta / (this.view.getContent().getBoundsInLocal().getHeight() - this.view.getHeight()));
   }
}
