/*
 * Holds three views of one subclass-made kind side by side in a scroll pane with both scroll bars
 * hidden, and passes each CalendarDisplay call on to all three. The constructor builds the views
 * through createView, adds them to an HBox in the order previous, next, current, and hands
 * horizontal scroll changes, together with the calendar data, to a ScrollValueListener. resize
 * makes the container three viewport widths long and gives each view one viewport width.
 */
package com.prilelia.desktop.view;

import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.model.TaskFilter;
import com.prilelia.desktop.persistency.CalendarDataManager;

import java.util.Date;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ScrollPane.ScrollBarPolicy;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

public abstract class Paging3ViewsView<T extends Region & CalendarView> extends ScrollPane implements CalendarDisplay {

	/**
	 * Only currentView can be reached by subclasses; the other two views stay private to this
	 * class.
	 */
	protected T currentView;
	private T previousView, nextView;
	private final HBox container;
	private CalendarDataManager calendarData;
	/**
	 * Holds the property last given to setStartDate; of the three views, only nextView receives
	 * this same property object.
	 */
	ObjectProperty<Date> startDate;

	public Paging3ViewsView(CalendarDataManager calendarData) {
		this.calendarData = calendarData;

		setHbarPolicy(ScrollBarPolicy.NEVER);
		setVbarPolicy(ScrollBarPolicy.NEVER);
		container = new HBox();
		setContent(container);

		// createView runs inside this constructor, so a subclass implementation executes before
		// the subclass's own fields are initialized.
		previousView = createView();
		nextView = createView();
		currentView = createView();
		this.container.getChildren().add(previousView);
		this.container.getChildren().add(nextView);
		this.container.getChildren().add(currentView);

		hvalueProperty().addListener(new ScrollValueListener(this, calendarData));
	}

	protected abstract T createView();

    @Override
    public void resize(double width, double height) {
        super.resize(width, height);
        // Three views sit in a row, so a 400-wide pane gives a container preferring 1200 and each
        // view preferring 400.
        container.setPrefWidth(width * 3);
        container.setPrefHeight(height);
        // In JavaFX, Double.NEGATIVE_INFINITY is the value of Region.USE_PREF_SIZE, so these min
        // and max settings pin each node to its preferred size.
        container.setMinWidth(Double.NEGATIVE_INFINITY);
        container.setMinHeight(Double.NEGATIVE_INFINITY);
        previousView.setMinWidth(Double.NEGATIVE_INFINITY);
        previousView.setPrefWidth(width);
        previousView.setPrefHeight(height);
        previousView.setMaxWidth(Double.NEGATIVE_INFINITY);

        nextView.setMinWidth(Double.NEGATIVE_INFINITY);
        nextView.setPrefWidth(width);
        nextView.setPrefHeight(height);
        nextView.setMaxWidth(Double.NEGATIVE_INFINITY);

        currentView.setMinWidth(Double.NEGATIVE_INFINITY);
        currentView.setPrefWidth(width);
        currentView.setPrefHeight(height);
        currentView.setMaxWidth(Double.NEGATIVE_INFINITY);
    }

    @Override
	public void setCalendarData(CalendarDataManager calendarData) {
		((CalendarDisplay) previousView).setCalendarData(calendarData);
		((CalendarDisplay) nextView).setCalendarData(calendarData);
		((CalendarDisplay) currentView).setCalendarData(calendarData);
	}

	@Override
	public void setStartDate(ObjectProperty<Date> startDate) {
	    // nextView gets the caller's property itself, while previousView and currentView get new
	    // properties holding only its present value, so later changes to the caller's property
	    // reach nextView's property alone.
	    this.startDate = startDate;
		((CalendarDisplay) nextView).setStartDate(startDate);

        ((CalendarDisplay) previousView).setStartDate(new SimpleObjectProperty<>(startDate.get()));
        ((CalendarDisplay) currentView).setStartDate(new SimpleObjectProperty<>(startDate.get()));
	}

    public abstract int moveByDays();

	@Override
	public void setCalendarActionsManager(CalendarActionsManager calendarActionsManager) {
		((CalendarDisplay) previousView).setCalendarActionsManager(calendarActionsManager);
		((CalendarDisplay) nextView).setCalendarActionsManager(calendarActionsManager);
		((CalendarDisplay) currentView).setCalendarActionsManager(calendarActionsManager);
	}

	@Override
	public void reloadData(TaskFilter... filters) {
        ((CalendarDisplay) previousView).reloadData(filters);
        ((CalendarDisplay) nextView).reloadData(filters);
        ((CalendarDisplay) currentView).reloadData(filters);
	}

}
