package com.prilelia.desktop.view.agenda;

import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.CalendarItem;
import com.prilelia.desktop.model.EventDisplayHelper;
import com.prilelia.desktop.model.TaskFilter;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.Redrawable;
import com.prilelia.desktop.view.PagingViewsView;
import com.prilelia.desktop.view.ReorderLayout;
import com.prilelia.desktop.view.TextEventView;
import com.prilelia.desktop.view.TwoLabelsStackPane;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;

/**
 * Vertically scrolling list of single-day views that pages one day at a time. When the
 * "agendaemptyday" setting is false, the views hold only days that have events.
 */
public class AgendaViewsView extends PagingViewsView {
	
	private CalendarActionsManager calendarActionsManager;
	private AgendaViewSubViewFactory subViewFactory;
	
	/**
	 * Progress of the scan in getItemsBetween. Either endpoint may be met first, so the last two
	 * states are entered from NOT_FOUND.
	 */
	private enum ItemsBetweenState {
		NOT_FOUND, FIRST_FOUND, LAST_FOUND, BOTH_FOUND
	}
	
	private final Redrawable settingsChangeListener;
	private final Redrawable emptyDayListener;
	
	private final ObjectProperty<Date> dateProperty;
	
	public AgendaViewsView(CalendarDataManager calendarData, int leftViewCount, int rightViewCount, ObjectProperty<Date> startDate, CalendarActionsManager calendarActionsManager, ResourceBundle resourceBundle, AgendaViewSubViewFactory subViewFactory) {
		super(calendarData, leftViewCount, rightViewCount, resourceBundle);
		
		this.subViewFactory = subViewFactory;
		
		// Clone the object property, so that separate changes are possible
		this.startDate = new SimpleObjectProperty<Date>(startDate.get());
		
		this.calendarActionsManager = calendarActionsManager;
		
		// The caller's property is kept as given, while this.startDate above is a separate copy
		// that the view moves on its own.
		this.dateProperty = startDate;
		
	    DialogUtils.applyStyle(this);
		
		populateViews(leftViewCount, rightViewCount);
		
		
		setPannable(true);
		
		// React to changes of the expected start date
		listenToStartDate(startDate);
		
		// Set the dates
		Date date = calendarData.addDays(-rightViewCount, startDate.get());
		// The views get consecutive days starting rightViewCount days before the start date. With
		// rightViewCount 3 and a start on the 10th, they show the 7th, 8th, 9th and so on. The
		// cast only holds because createViewsArray creates an AgendaViewsSubViewSingleDay array.
		for (AgendaViewsSubViewSingleDay view : (AgendaViewsSubViewSingleDay[]) views) {
			view.setCalendarActionsManager(calendarActionsManager);
			view.setStartDate(new SimpleObjectProperty<Date>(date));
			date = calendarData.addDays(1, date);
		}

		// React to changes of the agenda settings
	    this.settingsChangeListener = () -> AgendaViewsView.this.reloadData();
		
			
		// A change to any of these keys causes a full reloadData.
		PropertyUtils.registerRedrawableForKeys(settingsChangeListener, "agendafonttitle", "agendafonttime", "agendafontlocation", "agendafontdescription",
				"agendalocation", "agendadescription", "agendacolortitle", "agendacolortime", "agendacolorlocation", 
				"agendacolordescription", "tasksoverduetoday", "iconsdisplayagenda", "tasksshowcollcal", 
				"tasksdisplayagenda", "tasksagendawithoutduedate", "taskssortcalendarviews", "agendatimetop",
				"sunagendaenabled", "agendafadepast", "agendafadepasttr", "agendastyle", "agendaswcalcoltxt",
				"tasksshownotesagenda", "dateformat", "maintenanceforcetimeformat", "generalweekenddays", "tasksfont",
				"agendafiltercalendars", "agendaendtime", "tasksnotesfont", "tasksoverdueoriginal", "tasksdisplayagendasubtasks",
				"agendadivlines", "agendaalldaybelowtimed", "agendaseplinedays", "agendaseplinedayscolor", "agendaseplinedayswidth",
				"tasksrecfuture", "tasksshowduedateagenda");

		// React to changes to the emptyDay setting separately
		this.emptyDayListener = () -> {
			// The empty-day setting changes which day each view holds, so the dates are rebuilt
			// from the same offset the constructor used.
			setSimpleStartDate(calendarData.addDays(-rightViewCount, (Date) AgendaViewsView.this.startDate.get()));
        };
		PropertyUtils.registerRedrawableForKeys(emptyDayListener, new String[] {"agendaemptyday"});
	}

	/**
	 * Returns the start date of the day view in the middle of the visible range, or null when no
	 * single-day view is there.
	 */
	public Date getCenteredDate() {
		Region view = null;
		if (Orientation.VERTICAL == Orientation.HORIZONTAL) {
			double offset = Utils.getHorizontalScrollOffset(this);
			view = getCenteredView(offset, offset + getWidth());
		} else {
			double offset = Utils.getVerticalScrollOffset(this);
			view = getCenteredView(offset, offset + getHeight());
		}
		if (view instanceof AgendaViewsSubViewSingleDay) {
			return ((AgendaViewsSubViewSingleDay) view).getStartDate();
		}
		return null;
	}
	
	/**
	 * Uses an empty range at the scroll offset, so the result is the day at the top edge of the
	 * viewport.
	 */
	public Date getTopDate() {
		Region view = null;
		if (Orientation.VERTICAL == Orientation.HORIZONTAL) {
			double offset = Utils.getHorizontalScrollOffset(this);
			view = getCenteredView(offset, offset);
		} else {
			double offset = Utils.getVerticalScrollOffset(this);
			view = getCenteredView(offset, offset);
		}
		if (view instanceof AgendaViewsSubViewSingleDay) {
			return ((AgendaViewsSubViewSingleDay) view).getStartDate();
		}
		return null;
	}

	@Override
	public final ReorderLayout createHBox(int spacing) {
		// The row count is height divided by spacing, truncated. A height of 600 with spacing 50
		// gives 12.
		return new AgendaDayLayout(this, (int) (getHeight() / spacing), Orientation.VERTICAL, additionalViewsPerSide, this);
	}

	/**
	 * Find the events between the two events.
	 * @param from First event
	 * @param to Last event
	 * @return a list with events ordered from first to last event. If the two
	 *         events are the same, the result is a the list containing only
	 *         that event. If an event is not visible, an empty list is
	 *         returned.
	 */
	public List<CalendarItem> getItemsBetween(CalendarItem from, SimpleEvent to) {
		// Identity comparison, not equals.
		if (from == to) {
			return Collections.<CalendarItem>singletonList(from);
		}
		
		// A one-element array, so that the lambda can update the state.
		final ItemsBetweenState[] state = {ItemsBetweenState.NOT_FOUND};
		final List<CalendarItem> result = new ArrayList<>(); 
		
		// Nodes are walked in display order, so when "to" is shown above "from", the list starts
		// with "to". Once BOTH_FOUND is reached, nothing more is added.
		Utils.forEachNode(hBox, node -> {
			if (node instanceof TextEventView) {
				if (state[0] == ItemsBetweenState.NOT_FOUND) {
					if (((TextEventView) node).getSimpleEvent() == from) {
						result.add(((TextEventView) node).getSimpleEvent());
						
						state[0] = ItemsBetweenState.FIRST_FOUND;
					}	else if (((TextEventView) node).getSimpleEvent() == to) {
						result.add(((TextEventView) node).getSimpleEvent());
						
						state[0] = ItemsBetweenState.LAST_FOUND;
					}
				} else if (state[0] == ItemsBetweenState.FIRST_FOUND) {
					// Every event between the endpoints is collected, including the closing
					// endpoint.
					result.add(((TextEventView) node).getSimpleEvent());
					
					if (((TextEventView) node).getSimpleEvent() == to) {
						state[0] = ItemsBetweenState.BOTH_FOUND;
					}
				} else if (state[0] == ItemsBetweenState.LAST_FOUND) {
					result.add(((TextEventView) node).getSimpleEvent());
					
					if (((TextEventView) node).getSimpleEvent() == from) {
						state[0] = ItemsBetweenState.BOTH_FOUND;
					}
				}
			}
		});

		// If only one endpoint is shown, the partly built list is discarded.
		if (state[0] == ItemsBetweenState.BOTH_FOUND) {
			return result;
		}
		
		return Collections.emptyList();
	}

	@Override
	public final Orientation getOrientation() {
		return Orientation.VERTICAL;
	}
	
	@Override
	public int moveByDays() {
		return 1;
	}
	
	/**
	 * Listeners that get called whenever a day finished loading.
	 */
	private List<Runnable> loadFinishedListeners = new ArrayList<>();
	/**
	 * Listeners that get called and removed by {@link #fireLoadFinished()} as soon as no day is loading.
	 */
	private List<Runnable> loadAllFinishedListeners = new ArrayList<>();
	private List<Runnable> layoutChangedListeners = new ArrayList<>();
	
	public void addLoadFinishedListener(Runnable handler) {
		loadFinishedListeners.add(handler);
	}
	
	/**
	 * Adds a listener that gets removed after the next call on {@link #fireLoadFinished()} with no day loading.
	 */
	public void addLoadAllFinishedListener(Runnable handler) {
		loadAllFinishedListeners.add(handler);
	}
	
	public void removeLoadAllFinishedListener(Runnable handler) {
		loadAllFinishedListeners.remove(handler);
	}

	/**
	 * Handlers must not add or remove listeners while running. The ArrayList iteration would then
	 * throw ConcurrentModificationException.
	 */
	public void fireLoadFinished() {
		boolean isLoading = recenter();
		
		for (Runnable handler : loadFinishedListeners) {
			handler.run();
		}
		
		// Only call the ...AllFinished listeners, if there is nothing pending load.
		// Otherwise, the listeners would be called before all views got loaded.
		if (!isLoading) {
			for (Runnable handler : loadAllFinishedListeners) {
				handler.run();
			}
			
			// Cleared after running, so each all-finished listener fires once, and only when no
			// day is loading.
			loadAllFinishedListeners.clear();
		}
	}

	/**
	 * @return {@code true}, if there is any load pending. {@code false} otherwise.
	 */
	private boolean recenter() {
		boolean isLoading = false;
		for (AgendaViewsSubViewSingleDay view : (AgendaViewsSubViewSingleDay[]) views) {
			if (view.isLoadingData()) {
				isLoading = true;
				break;
			}
		}
		return isLoading;
	}
	
	public void addLayoutChangedListener(Runnable handler) {
		layoutChangedListeners.add(handler);
	}

	public void fireLayoutChanged() {
		for (Runnable handler : layoutChangedListeners) {
			handler.run();
		}
	}

	@Override
	public final void recenterAfterDateWasSet(Runnable runnable) {
		// While a load is pending, the scroll and the runnable are deferred until all days finish
		// loading. The month header is updated in both cases.
		if (recenter()) {
			// A load is pending. Wait until all days finished loading to scroll.
			addLoadAllFinishedListener(new ScrollToDateRunnable(this, runnable));
		} else {
			// Nothing is loading.
			scrollToVisibleDate((Date) startDate.get(), false);
			if (runnable != null) {
				runnable.run();
			}
		}
		updateMonthHeader();
	}

	@Override
	public final double getSingleViewSize(double dayHeight) {
		return -1;
	}

	@Override
	public void setSelectedDayProperty(
			ObjectProperty selectedDateProperty) {
		// Nothing to do here
	}
	
	@Override
	public void reloadData(TaskFilter... taskFilter) {
		// Empty days are shown when the property is unset.
		boolean emptyDay = PropertyUtils.getBooleanPropertyOrDefault("agendaemptyday", true);

		if (!emptyDay) {
			// Without empty days, the views get filled by setSimpleStartDate()
			setSimpleStartDate((Date) startDate.get());
		} else {
			super.reloadData(taskFilter);
		}
	}


	/**
	 * A data structure to hold the results of {@link AgendaViewsView#buildDayData(java.util.Date, int)}
	 */
	class AgendaDayData {
		List events;
		Date date;
		boolean changed;
	}
	
	/**
	 * Searches the next date with events and builds a data structure from that date. 
	 * At most 112 days are searched.
	 * @param startDate the date to search from.
	 * @param increment the direction of the iteration: 
	 * 					Use +1 for forward, and -1 for backward.
	 * @return the found date and its events
	 */
	AgendaDayData buildDayData(Date startDate, int increment) {
		AgendaDayData result = new AgendaDayData();
		
		Date currentDate = startDate;
		
		List events;
		boolean showTaskAgenda = PropertyUtils.getBooleanPropertyOrDefault("tasksdisplayagenda", true);


		// Endless loop protection
		int countDown = 112;
		do {
			List allEvents;
			if (showTaskAgenda) {
				allEvents = calendarData.filterEventList(calendarData.getAllEventsForDay(currentDate, true, true,
						PropertyUtils.getBooleanPropertyOrDefault("tasksagendawithoutduedate", false)), true);
			} else {
				allEvents = new ArrayList<>(calendarData.filterEvents(calendarData.getEventsForDay(currentDate), true));
			}
			
			if (PropertyUtils.getBooleanPropertyOrDefault("agendaalldaybelowtimed", false)) {
				allEvents = EventDisplayHelper.sortAlldayFirst(allEvents);
			}
			
			// Events of excluded calendars are removed before the emptiness check, so a day
			// holding only excluded events is skipped.
			events = CalendarDataManager.excludeTypedEvents(allEvents, PropertyUtils.getIntegerSetProperty("agendafiltercalendars", ""));
			
			// result.date is always the last day examined. It is replaced only in the
			// nothing-found case below.
			result.date = currentDate;
			currentDate = calendarData.addDays(increment, currentDate);

			countDown--;
			
			// Iterate if there was no event and countdown is still active 
		} while (!(events.size() > 0) && countDown > 0);
		
		if (events.size() == 0 && countDown == 0) {
			// Nothing found: go back to the first day of the month
			Calendar calendar = calendarData.getCalendar();
			calendar.setTime(currentDate);
			// Walks back against the search direction, starting one step past the last checked
			// day, until it reaches the first of that month.
			while (calendar.get(Calendar.DATE) != 1) {
				calendar.add(Calendar.DATE, -increment);
			}
			
			// The month start is used only if it lies beyond the start date in the search
			// direction. Otherwise the last examined day is kept.
			if ((increment > 0 && calendar.getTime().after(startDate)) || (increment < 0 && calendar.getTime().before(startDate))) {
				result.date = calendar.getTime();
			}
		}
		
		result.events = events;
		result.changed = events.size() == 0 && countDown == 0;
		
		return result;
	}

	@Override
	public final void setSimpleStartDate(Date startDate) {
		// With empty days shown, the base class assigns consecutive dates. Otherwise each view
		// gets the next day that has events.
		boolean emptyDay = PropertyUtils.getBooleanPropertyOrDefault("agendaemptyday", true);

		if (emptyDay) {
			super.setSimpleStartDate(startDate);
			return;
		}
		

		// Forward
		Date currentDate = startDate;
		
		// Views from additionalViewsPerSide onward are filled forward from startDate. A month
		// header is forced when the search crossed into another month.
		for (int i = additionalViewsPerSide; i < views.length; i++) {
			AgendaDayData data = buildDayData(currentDate, +1);
			
			AgendaViewsSubViewSingleDay subview = (AgendaViewsSubViewSingleDay) hBox.getOrderedChildren().get(i);
			subview.setForceDisplayOfMonthHeader(!calendarData.isSameMonth(currentDate, data.date));
			subview.setEvents(data.date, data.events);
			
			// The next search starts the day after the found day, so no day is shown twice.
			currentDate = calendarData.addDays(+1, data.date);
		}
		
		// Backward
		currentDate = calendarData.addDays(-1, startDate);
		
		// Views above additionalViewsPerSide are filled backward, each one from the day before the
		// view below it. The lower view's header depends on the day found above it, so it is set
		// here and applied by re-setting its own events.
		for (int i = additionalViewsPerSide - 1; i >= 0; i--) {
			AgendaDayData data = buildDayData(currentDate, -1);

			AgendaViewsSubViewSingleDay currentSubView = (AgendaViewsSubViewSingleDay) hBox.getOrderedChildren().get(i);
			
			AgendaViewsSubViewSingleDay nextSubView = (AgendaViewsSubViewSingleDay) hBox.getOrderedChildren().get(i+1);
			
			nextSubView.setForceDisplayOfMonthHeader(!calendarData.isSameMonth(nextSubView.shownDate, data.date));
			nextSubView.setEvents(nextSubView.shownDate, nextSubView.getEvents());

			// The header of this view is decided in the next iteration, or after the loop for view
			// 0.
			currentSubView.setForceDisplayOfMonthHeader(false);
			currentSubView.setEvents(data.date, data.events);

			currentDate = calendarData.addDays(-1, data.date);
		}
		
		AgendaViewsSubViewSingleDay nextSubView = (AgendaViewsSubViewSingleDay) hBox.getOrderedChildren().get(0);

		// This result is not displayed; it only decides the header of view 0, and it may take up
		// to 112 day lookups.
		AgendaDayData data = buildDayData(currentDate, -1);

		// Show the month header on the first view, if the previous day with events lies in another month
		nextSubView.setForceDisplayOfMonthHeader(!calendarData.isSameMonth(nextSubView.shownDate, data.date));

		// Refresh the view
		nextSubView.setEvents(nextSubView.shownDate, nextSubView.getEvents());
	}
	
	/**
	 * Holds the two labels of the month headers.
	 * They get exchange by scrolling.
	 */
	private TwoLabelsStackPane monthHeader;
	private LayoutContext monthHeaderLayout;
	
	/**
	 * Creates the top pane showing the positioned month header.
	 * @return the month header pane
	 */
	public Node createMonthHeader(LayoutContext layout) {
		Label label1 = AgendaViewsSubViewSingleDay.createMonthHeader(layout, new Date());
		Label label2 = AgendaViewsSubViewSingleDay.createMonthHeader(layout, new Date());
		
		monthHeader = new TwoLabelsStackPane(label1, label2);
		monthHeaderLayout = layout;
		
		// The header follows every change of the scroll position.
		vvalueProperty().addListener((observable, oldValue, newValue) -> updateMonthHeader());

		return monthHeader;
	}

	/**
	 * Positions and fills the month header pane.
	 */
	public void updateMonthHeader() {
		// Nothing to position before createMonthHeader has run.
		if (monthHeader == null) {
			return;
		}
		
		double offset = Utils.getVerticalScrollOffset(this);
		
		Region view = getCenteredView(offset, offset);
		
		if (view == null) {
			return;
		}
		
		// How far the top view's own top edge is scrolled above the viewport.
		double translateY = offset - view.getLayoutY(); 
		
		// While the top view's month header is still partly visible, the two labels slide up
		// together. With a label height of 30 and 12 pixels scrolled, label1 sits at -12 and
		// label2 at 18.
		if (translateY < monthHeader.getLabel1().getHeight() && view instanceof AgendaViewsSubViewSingleDay && ((AgendaViewsSubViewSingleDay) view).isHasMonthHeader()) {
			monthHeader.getLabel1().setTranslateY(-translateY);
			monthHeader.getLabel2().setTranslateY(-translateY + monthHeader.getLabel1().getHeight());

			Region previousView = Utils.previousElement(views, view);
			
			// When there is no single-day view before this one, the label texts stay unchanged.
			if (previousView instanceof AgendaViewsSubViewSingleDay) {
				monthHeader.getLabel1().setText(AgendaViewsSubViewSingleDay.getMonthHeaderText(monthHeaderLayout, ((AgendaViewsSubViewSingleDay) previousView).shownDate));
				monthHeader.getLabel2().setText(AgendaViewsSubViewSingleDay.getMonthHeaderText(monthHeaderLayout, ((AgendaViewsSubViewSingleDay) view).shownDate));
			}
		} else {
			// Display only the label matching the top date
			monthHeader.getLabel1().setTranslateY(0);
			// label2 is parked directly below label1, out of the way.
			monthHeader.getLabel2().setTranslateY(monthHeader.getLabel1().getHeight());

			Date topDate = getTopDate();
			if (topDate != null) {
				monthHeader.getLabel1().setText(AgendaViewsSubViewSingleDay.getMonthHeaderText(monthHeaderLayout, topDate));
			}
		}
	}

	@Override
	public Region[] createViewsArray(int maxVisibleHBoxViews) {
		// The array type must be AgendaViewsSubViewSingleDay[], because this class and
		// ScrollPaneDates cast the views array to that type.
		return new AgendaViewsSubViewSingleDay[maxVisibleHBoxViews];
	}

	@Override
	public Region createView(int index) {
		AgendaViewsSubViewSingleDay view = subViewFactory.createAgendaViewSubView(calendarData, calendarActionsManager, hBox, resourceBundle);
		
		// Every day view reports its finished loads here.
		view.addLoadFinishedListener(() -> fireLoadFinished());

		view.heightProperty().addListener((ChangeListener<Number>) (observable, oldValue, newValue) -> {
			// Only whole-pixel height changes notify. The notification is deferred through
			// Platform.runLater instead of running inside the height change.
			if (newValue.intValue() != oldValue.intValue()) {
				Platform.runLater(AgendaViewsView.this::fireLayoutChanged);
			}

			double scrollOffset = getVvalue() * (hBox.getHeight() - getHeight());
			if (view.getLayoutY() < scrollOffset) {
				double diff = newValue.doubleValue() - oldValue.doubleValue();
			}
		});
		
		return view;
	}

	
	
}
