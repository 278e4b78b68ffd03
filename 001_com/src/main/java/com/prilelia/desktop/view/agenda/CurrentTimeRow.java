package com.prilelia.desktop.view.agenda;

import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.CalendarEventStore;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;

/**
 * A HBox containing a circle, line and label to show the current time.
 */
public class CurrentTimeRow extends HBox {
	/**
	 * A reference to the created instance to manually trigger an update.
	 */
	final Runnable timeUpdater;
	
	/**
	 * One row holds the circle, then a line filling the remaining width, then the time label.
	 */
	public CurrentTimeRow(CalendarDataManager calendarData) {
		getStyleClass().add("currenttime-line");

		Circle circle = new Circle(4);
		circle.getStyleClass().add("circle");
		getChildren().add(circle);


		StackPane stackPane = new StackPane();
		stackPane.setAlignment(Pos.CENTER_LEFT);
		getChildren().add(stackPane);
		// The line should grow to fill the rest of the width
		HBox.setHgrow(stackPane, Priority.ALWAYS);


		Line line = new Line(0, 0, stackPane.getWidth(), 0);
    	// Unmanaged, so the line's length never feeds into the pane's preferred width. Its
    	// coordinates come from the bindings below, and the initial width read here is replaced by
    	// the endX binding.
    	line.setManaged(false);
		
		line.getStyleClass().add("line");
		line.startYProperty().bind(stackPane.heightProperty().divide(2));
		// End y becomes the same, so the line is horizontal
		line.endYProperty().bind(line.startYProperty());
		
		// The len of the line is now the whole width of the pane
		// substraction adds a small gap between the line and the right bound
		line.endXProperty().bind(stackPane.widthProperty().subtract(5));

		stackPane.getChildren().add(line);
		
		
		Label label = new Label(CalendarEventStore.createTimeFormat(calendarData.getTimeZone()).format(calendarData.getNow()));
		// Updates the label text
		timeUpdater = new CurrentTimeLabelUpdater(this, label, calendarData); 
		// Run once so the label is current right away. The field keeps the updater so it can be
		// triggered again later.
		timeUpdater.run();

		getChildren().add(label);
		
		setAlignment(Pos.CENTER_LEFT);
	}
}
