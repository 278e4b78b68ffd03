/*
 * Builds an unmanaged header column that stacks a 24-point date label above a 16-point weekday
 * label, both centred and stretched to the header's full width.
 */
package com.prilelia.desktop.view.agenda;

import com.prilelia.desktop.view.MyLabel;

import java.util.Date;

import javafx.geometry.Pos;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

final class AgendaDateHeader extends VBox {
   public MyLabel dateLabel;
   public MyLabel weekdayLabel;
   public Date date;
   private ScrollPaneDates dates;

   public AgendaDateHeader(ScrollPaneDates dates) {
      super();
      this.dates = dates;
      this.dateLabel = new MyLabel();
      this.dateLabel.setFont(Font.font(24.0D));
      // Lifting the maximum width lets the label fill the header, so centring applies across the
      // whole column rather than only the text's natural width.
      this.dateLabel.setMaxWidth(Double.MAX_VALUE);
      this.dateLabel.setAlignment(Pos.CENTER);
      this.dateLabel.setTextAlignment(TextAlignment.CENTER);
      this.dateLabel.getStyleClass().add("date");
      this.getChildren().add(this.dateLabel);
      this.weekdayLabel = new MyLabel();
      this.weekdayLabel.setFont(Font.font(16.0D));
      this.weekdayLabel.setMaxWidth(Double.MAX_VALUE);
      this.weekdayLabel.setAlignment(Pos.CENTER);
      this.weekdayLabel.setTextAlignment(TextAlignment.CENTER);
      this.weekdayLabel.getStyleClass().add("weekday");
      this.getChildren().add(this.weekdayLabel);
      this.setMinWidth(60.0D);
      // Because the header is unmanaged, the parent's layout pass neither sizes nor positions it,
      // so its owner has to resize and relocate it.
      this.setManaged(false);
   }
}
