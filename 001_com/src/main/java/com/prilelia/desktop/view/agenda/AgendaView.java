/*
 * Shows the agenda as a scrolling AgendaViewsView of single-day sub views, with a ScrollPaneDates
 * column to its left and an optional month header above it. The constructor wires the scroll and
 * settings listeners and then calls buildLayout, which needs anchorPane to be set already. The
 * navigation overrides let the superclass move the date first and then force the list to scroll to
 * it. New-event requests are placed on the date centered in the list, and range multiselect is
 * shared with the compact view through a static helper.
 */
package com.prilelia.desktop.view.agenda;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.model.TaskFilter;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.model.CalendarItem;
import com.prilelia.desktop.network.NewEventData;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.Redrawable;
import com.prilelia.desktop.view.CalendarView;
import com.prilelia.desktop.view.DefaultCalendarView;
import com.prilelia.desktop.view.modularlayout.LayoutContext;
import com.prilelia.desktop.view.MultiselectCalendarView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.geometry.Pos;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;

public class AgendaView extends DefaultCalendarView implements MultiselectCalendarView {

	public AnchorPane anchorPane;

	private AgendaViewsView agendaViews;

	/** Used to redraw the view on changes to settings */
	private final Redrawable settingsListener;

	/**
	 * Kept in a field because it is registered through a WeakChangeListener, which alone would not
	 * keep it reachable.
	 */
	private ChangeListener scrollListener;
	final LayoutContext layoutContext;

	public AgendaView(ObjectProperty<Date> selectedDateProperty, LayoutContext layoutContext) {
		super(layoutContext.bundle, layoutContext.database);

		this.settingsListener = new AgendaViewRedrawListener(this);
		this.layoutContext = layoutContext;
		this.calendarData = layoutContext.database;
		this.calendarActionsManager = layoutContext.actions;
		var bundle = layoutContext.bundle;

		getStyleClass().add("agenda-view");

		this.scrollListener = (observable, oldValue, newValue) -> {
			// Menus are refreshed later on the JavaFX application thread rather than inside the
			// scroll change notification.
			Platform.runLater(() -> layoutContext.actions.updateMenus());
		};

		buildLayout(selectedDateProperty, layoutContext, bundle);

		// A change to any of these keys makes settingsListener redraw the view.
		PropertyUtils.registerRedrawableForKeys(settingsListener,
				"agendabgcolordates",
				"dragdrop",
				"agendastatusicons",
				"eventsfloatingagendacheckbox");
	}

	/** Builds the view from the given data */
	final void buildLayout(ObjectProperty<Date> selectedDateProperty, LayoutContext layoutContext, ResourceBundle bundle) {

		var grid = new GridPane();

		// The factory creates one single-day sub view per date, and the 'agendabgcolordates'
		// setting is read each time a sub view is created.
		this.agendaViews = new AgendaViewsView(calendarData, 10, 5, selectedDateProperty,
				calendarActionsManager, bundle, (calendarData, actions, date, bundleOfNode) -> new AgendaViewsSubViewSingleDay(
				new LayoutContext(bundleOfNode, calendarData, actions), date, new SingleDayAgendaViewFactory(this, layoutContext),
				PropertyUtils.getBooleanPropertyOrDefault("agendabgcolordates", false)));

		var pane = new ScrollPaneDates(agendaViews, layoutContext);
		DialogUtils.fitScrollPane(pane);

		grid.add(pane , 0,1);

		var monthNode = agendaViews.createMonthHeader(layoutContext);
		var monthsPane = new StackPane(monthNode);
		monthsPane.getStyleClass().add(".month-header-label");
		StackPane.setAlignment(monthNode, Pos.CENTER);
		// A hidden header also stops being managed, so it takes no space in the grid.
		monthsPane.managedProperty().bind(monthsPane.visibleProperty());

		monthsPane.visibleProperty().bind(PropertyUtils.booleanPreference("agendaheader", true, false));
		grid.add(monthsPane, 1,0);

		grid.add(agendaViews, 1,1);

		GridPane.setHgrow(monthsPane, Priority.ALWAYS);
		GridPane.setHgrow(agendaViews, Priority.ALWAYS);
		GridPane.setVgrow(agendaViews, Priority.ALWAYS);
		GridPane.setVgrow(pane, Priority.ALWAYS);

		// Clearing first means a repeated call replaces the grid instead of adding a second one.
		anchorPane.getChildren().clear();
		anchorPane.getChildren().add(grid);
		AnchorPane.setLeftAnchor(grid, 0d);
		AnchorPane.setTopAnchor(grid, 0d);
		AnchorPane.setRightAnchor(grid, 0d);
		AnchorPane.setBottomAnchor(grid, 0d);

		agendaViews.vvalueProperty().addListener(new WeakChangeListener<>(scrollListener));
	}

	@Override
	public final String getXMLFilename() {
		return "/com/prilelia/desktop/controller/anchorpane.fxml";
	}

	/** Opens at the start date, as a jump to it does */
	@Override
	public void setStartDate(ObjectProperty<Date> startDate) {
		super.setStartDate(startDate);
		agendaViews.forceScrollToDate(startDate.get());
	}

	/** Reloads all data into the agenda view */
	@Override
	public void reloadData(TaskFilter... filters) {
		agendaViews.reloadData(filters);
	}

	/** Changes the used start/end date of the event contained in the request */
	@Override
	public void modifyStartDateOfNewEvent(NewEventData r) {
		super.modifyStartDateOfNewEvent(r);

		Date time = agendaViews.getCenteredDate();
		// Falls back to the start of today when no date is centered in the list.
		if (time == null) {
			time = calendarData.startOfDayCalendar(calendarData.getNow());
		}

		// If either date is missing, the event starts at the centered date and lasts the default
		// duration: 60 minutes gives 60 * 60 * 1000 = 3,600,000 ms. The long literals keep that
		// product from overflowing int.
		if (r.startDate == null || r.endDate == null) {
			r.startDate = time;
			r.endDate = new Date(time.getTime() +
					PropertyUtils.getIntegerProperty("editdefaultduration", 60) * 60L * 1000L);
			r.allDay = true;
		} else {
			// The duration is taken before the start changes, so the end is rebuilt as the new
			// start plus the same span; 10:00 to 11:30 keeps 5,400,000 ms.
			long dur = r.endDate.getTime() - r.startDate.getTime();
			r.setStartDate(calendarData.getEventsInRange(time, r.startDate));
			r.setEndDate(new Date(r.startDate.getTime() + dur));
		}
	}

	@Override
	public void multiselect(SimpleEvent event) {
		multiselect(event, calendarData, agendaViews);
	}

	/**
	 * Extends the selection from the first selected event to laseEvent, using the items the agenda
	 * lists between them. Items that are already selected are skipped because toggleSelected would
	 * deselect them. With nothing selected, the call does nothing.
	 */
	public static void multiselect(SimpleEvent laseEvent, CalendarDataManager calendarData, AgendaViewsView agendaViews) {
		if (calendarData.selectedEvents.size() > 0) {
			List<CalendarItem> allItemList = agendaViews
					.getItemsBetween((CalendarItem) calendarData.selectedEvents.get(0), laseEvent);
			for (CalendarItem calendarItem : allItemList) {
				if (!calendarData.isSelected(calendarItem)) {
					calendarData.toggleSelected(calendarItem);
				}
			}
		}
	}

	@Override
	public void prevNextDay(ObjectProperty<Date> value, CalendarView.Direction prev) {
		// The superclass updates value first, so it already holds the new day when scrolling.
		super.prevNextDay(value, prev);

		Date date = value.getValue();
		agendaViews.forceScrollToDate(date);
	}

	@Override
	public List<Date> getVisibleDays() {
		// Counts days that are only partly on screen, in the order getPartiallyVisibleViews
		// returns them.
		List<Date> l = new ArrayList<>();

		for (AgendaViewsSubViewSingleDay p : (List<AgendaViewsSubViewSingleDay>) agendaViews.getPartiallyVisibleViews()) {
			l.add(p.getStartDate());
		}

		return l;
	}
}
