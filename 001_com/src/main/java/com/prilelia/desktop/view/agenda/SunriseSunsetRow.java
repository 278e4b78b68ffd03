/*
 * Draws a horizontal marker row for sunrise or sunset: a small circle, then a line filling the
 * remaining width, then the time label. Colors come from an observable preference, so through
 * their bindings both shapes follow later color changes.
 */
package com.prilelia.desktop.view.agenda;

import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.CalendarEventStore;
import com.prilelia.desktop.persistency.PropertyUtils;

import java.util.Date;

import javafx.beans.property.ObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;

public class SunriseSunsetRow extends HBox {

    public enum Type {
        SUNRISE, SUNSET
    }

    public SunriseSunsetRow(CalendarDataManager calendarDataM, Date date, Type type) {
        // The style class differs by type, so a stylesheet can target the two kinds separately.
        getStyleClass().add(type == Type.SUNRISE ? "sunrise-line" : "sunset-line");

        ObjectProperty<? extends Paint> color;
        if (type == Type.SUNRISE) {
            color = PropertyUtils.colorPreference("sunagendacolsunrise", -256);
        } else {
            color = PropertyUtils.colorPreference("sunagendacolsunset", -7829368);
        }

        Circle dot = new Circle(4);
        dot.getStyleClass().add("circle");
        dot.strokeProperty().bind(color);
        getChildren().add(dot);

        StackPane pane = new StackPane();
        pane.setAlignment(Pos.CENTER_LEFT);
        getChildren().add(pane);
        HBox.setHgrow(pane, Priority.ALWAYS);

        // The line is unmanaged, so it does not influence the pane's size. Its coordinates are
        // bound below, which replaces the initial end x taken from the not-yet-laid-out pane. The
        // result is a line centered vertically that stops 5 short of the right edge.
        Line line = new Line(0, 0, pane.getWidth(), 0);
        line.setManaged(false);
        line.getStyleClass().add("line");
        line.startYProperty().bind(pane.heightProperty().divide(2));
        line.endYProperty().bind(line.startYProperty());
        line.endXProperty().bind(pane.widthProperty().subtract(5));
        line.strokeProperty().bind(color);
        pane.getChildren().add(line);

        Label begin = new Label(CalendarEventStore.createTimeFormat(calendarDataM.getTimeZone()).format(date));
        getChildren().add(begin);
        setAlignment(Pos.CENTER_LEFT);
    }

}
