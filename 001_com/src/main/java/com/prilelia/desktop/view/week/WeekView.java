/*
 * Builds the week view from two parts side by side. The left column holds a header spacer and a
 * vertical split, with an all-day pane above a scrolling hour timeline; the right part holds the
 * day columns in WeekViewsView. Header height, split divider, vertical scroll and hour height are
 * bound between the two parts, so they scroll and resize together. Changing any listed setting
 * clears the children and rebuilds the layout, then pushes the stored actions manager, data and
 * start date into the new columns. Data changes arrive through a listener added in setCalendarData
 * and removed in leaveView.
 */
package com.prilelia.desktop.view.week;

import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.model.TaskFilter;
import com.prilelia.desktop.network.NewEventData;
import com.prilelia.desktop.persistency.CalendarDataListener;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.Redrawable;
import com.prilelia.desktop.view.CalendarView;
import com.prilelia.desktop.view.day.DayView;
import com.prilelia.desktop.view.day.TimelineView;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.property.ObjectProperty;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

public class WeekView extends HBox implements CalendarView {
	
	/**
	 * Each rebuild replaces this field. The scroll callback and the other methods here reach the
	 * current columns through it.
	 */
	WeekViewsView views;

	private final Redrawable reloader;

	private CalendarDataManager calendarData; 
	private ResourceBundle resourceBundle;
	private LayoutContext context;
	private CalendarActionsManager actionsManager;

	private final CalendarDataListener dataListener = new WeekViewDataListener(this);
	
	public WeekView(CalendarDataManager calendarData,
			ObjectProperty<Date> startDateProperty, ResourceBundle resourceBundle, LayoutContext context) {
		this.calendarData = calendarData;
		this.resourceBundle = resourceBundle;
		this.context = context;
		buildLayout(this.calendarData, startDateProperty, resourceBundle);

		getStyleClass().add("calendarview");
		
		// The rebuild uses the data manager passed to the constructor, not one set later through
		// setCalendarData. Clearing first stops the old columns from staying beside the new ones.
		reloader = (() -> {
			getChildren().clear();
			buildLayout(calendarData, startDateProperty, resourceBundle);
			this.views.setCalendarActionsManager(actionsManager);
			this.views.setCalendarData(calendarData);
			this.views.setStartDate(startDateProperty);
			this.views.reloadData();
		});

		PropertyUtils.registerRedrawableForKeys(reloader, "landdays",
				"tasksoverduetoday", "tasksshowcollcal","tasksdisplaylandscape","taskslanddaywithoutduedate","taskssortcalendarviews","weekstartmonday",
				"weekstartday","generalweekenddays","dragdrop","daytimelinefontflexible","colortimelinefont","tasksoverdueoriginal","tasksrecfuture");
	}
	
	/**
	 * Runs once from the constructor and again on each rebuild. Every call creates new nodes and a
	 * new views instance and adds both to this HBox.
	 */
	private void buildLayout(CalendarDataManager calendarData,
			ObjectProperty<Date> startDateProperty, ResourceBundle resourceBundle) {
		// headers (day names + dates)
		VBox vBox;
		getChildren().add(vBox = new VBox());
		
		Pane dayHeaders;
		dayHeaders = new Pane();
		dayHeaders.getStyleClass().add("calendarview");
		vBox.getChildren().add(dayHeaders);
		VBox.setMargin(dayHeaders, new Insets(0,0,1,0));
		
		// view (week view + all-day events)
		SplitPane splitPane;
		splitPane = new SplitPane();
		splitPane.setOrientation(Orientation.VERTICAL);
		splitPane.getStyleClass().add("weekview-splitpane-timeline");
		vBox.getChildren().add(splitPane);
		VBox.setVgrow(splitPane, Priority.ALWAYS);

		Pane allDay = new Pane();
		allDay.getStyleClass().add("calendarview");
		splitPane.getItems().add(allDay);

		ScrollPane viewHolder;
		viewHolder = new ScrollPane();
		viewHolder.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
		viewHolder.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
		splitPane.getItems().add(viewHolder);

		Font font = PropertyUtils.getFontProperty("daytimelinefontflexible", "12:0"); 

		TimelineView timeline = new TimelineView();
		timeline.setFont(font);
		// The split pane never gets narrower than the timeline's preferred width for the chosen
		// font.
		splitPane.setMinWidth(timeline.getPrefWidth());
		timeline.setChangeHourHeightOnRelease(false);
		
		timeline.addHourHeightChangeListener(new TimelineScrollSync(this, viewHolder, timeline)); 
		
		viewHolder.setContent(timeline);
		
		int dayCount = PropertyUtils.getIntegerProperty("landdays", 7);
		views = new WeekViewsView(calendarData, dayCount, startDateProperty, resourceBundle, context);

		getChildren().add(views);

		// register the scrollbars, and make them synchronous
		dayHeaders.minHeightProperty().bind(views.getHeaderHeight());
		
		// Divider 0 exists because the split pane holds exactly two items, the all-day pane and
		// the timeline.
		splitPane.getDividers().get(0).positionProperty().bindBidirectional(views.getDividerPosition());

		// link peers
		views.getVValuePosition().bindBidirectional(viewHolder.vvalueProperty());
		// The timeline and the day columns share the scroll pane's vvalue, so scrolling either one
		// moves the other.
		timeline.scrollPaneVvalueProperty().bindBidirectional(viewHolder.vvalueProperty());

		timeline.scrollPaneHeightProperty().bind(viewHolder.heightProperty());
		// The day columns follow the timeline's hour height, which TimelineScrollSync rounds when
		// a drag ends.
		views.bindHourHeight(timeline.hourHeightProperty());
	}

	@Override
	public void setCalendarData(CalendarDataManager calendarData) {
		this.calendarData = calendarData;
		views.setCalendarData(calendarData);
		// The listener is added on every call, and leaveView removes it from the current data
		// manager.
		calendarData.addListener(dataListener );
	}

	@Override
	public void setStartDate(ObjectProperty<Date> startDate) {
		views.setStartDate(startDate);
	}

	@Override
	public void setSelectedDayProperty(ObjectProperty<Date> selectedDay) {
	}
	
	@Override
	public void setCalendarActionsManager(
			CalendarActionsManager calendarActionsManager) {
		this.actionsManager = calendarActionsManager;
		views.setCalendarActionsManager(calendarActionsManager);
	}

	@Override
	public void reloadData(TaskFilter... filters) {
		views.reloadData();
	}

	@Override
	public void prevNextDay(ObjectProperty<Date> startDateProperty, CalendarView.Direction direction) {
		// Example: views 700 wide with a column 101 wide gives 700 / 100 = 7 days.
		int shiftBy = (int) (views.getWidth() / (views.getViews()[0].getWidth() - 1)); // number of day columns that fit into the visible width
		
		// Five fitting columns with weekends skipped means Monday to Friday, so the start date
		// moves by seven calendar days.
		if (shiftBy == 5 && views.isSkipWeekends()) {
			shiftBy = 7;
		}
		
		startDateProperty.setValue(calendarData.addDays((direction == CalendarView.Direction.NEXT ? shiftBy : -shiftBy), startDateProperty.get()));
	}

	@Override
	public void modifyStartDateOfNewEvent(NewEventData editEvent) {
	}

	@Override
	public void leaveView() {
		calendarData.removeListener(dataListener);
	}
	
	@Override
	public List<Date> getVisibleDays() {
		List<Date> dates = new ArrayList<>();
		// Only days whose column is fully visible are listed, in the order getFullyVisibleViews
		// returns them.
		for (DayView day : views.getFullyVisibleViews()) {
			dates.add(day.getStartDate());
		}
		return dates;
	}
}
