/*
 * Displays one calendar day: an all-day strip in a header split pane above a scrollable
 * timed-events area with a timeline, plus buttons, keys, swipes and drag-near-edge handlers that
 * move the shown day. Setting the start date property wires the header, layout and background to
 * it and registers a listener that reloads on each change; reloadData, listed settings changes and
 * edits in the download manager's editing list also lead into loadEventsForDate. That method
 * clears stale content when the day changes, loads and filters items through the debouncer, and
 * fills the timed layout, background and all-day list inside Platform.runLater, rechecking the
 * requested date at each stage. Each constructor runs initLayout, which must precede
 * setCalendarData and setCalendarActionsManager because they update the drag-drop handler it
 * creates.
 */
package com.prilelia.desktop.view.day;

import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.foundation.DateUtils;
import com.prilelia.desktop.foundation.Debouncer;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.DragDropContainer;
import com.prilelia.desktop.foundation.SwipeDetector;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.foundation.WeakChangeObserver;
import com.prilelia.desktop.model.CallbackCounter;
import com.prilelia.desktop.model.CalendarItem;
import com.prilelia.desktop.model.EventDisplayHelper;
import com.prilelia.desktop.model.TaskFilter;
import com.prilelia.desktop.network.NewEventData;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.EditingEventWrapper;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.Redrawable;
import com.prilelia.desktop.view.CalendarDateView;
import com.prilelia.desktop.view.DefaultCalendarView;
import com.prilelia.desktop.view.DescriptionStyle;
import com.prilelia.desktop.view.DragDropHandler;
import com.prilelia.desktop.view.NonWeightedSplitPane;
import com.prilelia.desktop.view.modularlayout.LayoutContext;
import com.prilelia.desktop.view.month.DateViewable;
import com.prilelia.notshared.LogMemSync;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.WeakListChangeListener;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

import kotlin.Unit;

/**
 * Class for the day view.
 */
public class DayView extends DefaultCalendarView implements DateViewable, CalendarDateView {

	/**
	 * These public nodes must already be set when the superclass constructor returns, because the
	 * constructors and initLayout dereference them right away; dayHeaderDate and dayViewLayout are
	 * used in the embedded branch before initLayout even runs.
	 */
	public DayHeaderDate dayHeaderDate;

	/**
	 * Unlike most sibling nodes, timelineView is null-checked before use in initLayout and
	 * loadEventsForDate, so a layout without a timeline still works.
	 */
	public TimelineView timelineView;

	public DayViewLayout dayViewLayout;

	public DayViewTimedBackground dayViewTimedBackground;

	public ScrollPane scrollPaneTimedEvents;

	public AnchorPane anchorPaneFixedColsHeader;

	/**
	 * The three buttons are null-checked in initialize, but the swipe detector added for
	 * non-embedded views calls their action handlers directly and so needs them present and
	 * initialized.
	 */
	public Button buttonLeft;
	public Button buttonToday;
	public Button buttonRight;

	public AnchorPane anchorPaneAllday;

	public ScrollPane scrollPaneAllday;
	public VBox listViewAllday;

	public HBox hBoxHeaderButtons;

	public NonWeightedSplitPane headerSplitPane;

	/**
	 * True iff embedded.
	 */
	private boolean embedded;

	/**
	 * True iff the splitpane in the header should be restored.
	 */
	private boolean restoreSplitHeader = true;

	/**
	 * The resource bundle.
	 */
	private ResourceBundle resourceBundle;

	/**
	 * The drag and drop parent pane.
	 */
	private Pane dragDropParentPane;

	/**
	 * The display options.
	 */
	private DragStateQuery displayOptions;

	/**
	 * The all day events drag drop controller.
	 */
	private DragDropHandler<DayView> allDayEventsController;

	/**
	 * The start date listener.
	 */
	private ChangeListener<Date> startDateListener;
	/**
	 * The listener for settings changes.
	 */
	private Redrawable settingsListener;

	/**
	 * Autoscroll timer.
	 */
	private LogMemSync autoScrollDelay = new LogMemSync();

	/**
	 * The debouncer for reloading.
	 */
	private final Debouncer reloadDebouncer = new Debouncer(1000, false, true);

	/**
	 * The modular layout.
	 */
	private LayoutContext modularLayout;

	/**
	 * The loading indicator.
	 */
	private CallbackCounter loadingIndicator;

	/**
	 * The displayed date.
	 */
	private Date displayedDate;

	/**
	 * The data change listener.
	 */
	private final ListChangeListener<EditingEventWrapper> dataChangeListener = change -> reloadData();

	/**
	 * The recurrence change listener.
	 */
	private DayViewChangeListener recurrenceChangeListener;

	/**
	 * The key handler.
	 */
	private final EventHandler<KeyEvent> keyHandler = event -> {
		// Left arrow calls showToday and right arrow calls refreshCalendars; every other key is
		// ignored. The handler is registered through a WeakEventHandler, so this final field is
		// what keeps it reachable while the view lives.
		if (event.getCode() == KeyCode.LEFT) {
			calendarActionsManager.showToday();
		} else if (event.getCode() == KeyCode.RIGHT) {
			calendarActionsManager.refreshCalendars();
		}
	};

	/**
	 * Constructor.
	 * @param embedded True iff the day view is embedded.
	 * @param resourceBundle The resource bundle.
	 * @param dragDropParentPane The drag and drop parent pane.
	 * @param displayOptions The display options.
	 * @param showSidebarPane Not used.
	 * @param programSettings The program settings.
	 * @param loadingIndicator The loading indicator.
	 */
	public DayView(boolean embedded, ResourceBundle resourceBundle, Pane dragDropParentPane, DragStateQuery displayOptions, boolean showSidebarPane, LayoutContext programSettings, CallbackCounter loadingIndicator) {
		super(resourceBundle, null);
		this.embedded = embedded;
		this.resourceBundle = resourceBundle;
		this.dragDropParentPane = dragDropParentPane;
		this.displayOptions = displayOptions;
		this.modularLayout = programSettings;
		this.loadingIndicator = loadingIndicator;

		// Embedded views get a compact header that stretches across the row, and the layout
		// reserves 15 pixels of right padding.
		if (embedded) {
			dayHeaderDate.setCompactMode(true);
			dayHeaderDate.setMaxWidth(Double.MAX_VALUE);
			HBox.setHgrow(dayHeaderDate, Priority.ALWAYS);
			dayViewLayout.setPaddingRight(15);
		}

		initLayout();
	}

	/**
	 * Constructor.
	 * @param resourceBundle The resource bundle.
	 * @param addSidebarPane The layout context.
	 */
	public DayView(ResourceBundle resourceBundle, LayoutContext addSidebarPane) {
		// Leaves embedded false and displayOptions, dragDropParentPane and loadingIndicator null,
		// so initLayout falls back to DayViewTasksSettings and loading runs without an indicator.
		super(resourceBundle, null);
		this.resourceBundle = resourceBundle;
		this.modularLayout = addSidebarPane;
		initLayout();
	}

	/**
	 * Constructor.
	 * @param resourceBundle The resource bundle.
	 */
	public DayView(ResourceBundle resourceBundle) {
		// Also leaves modularLayout null, which is then handed on as null to setEvents and to
		// every text item view.
		super(resourceBundle, null);
		this.resourceBundle = resourceBundle;
		initLayout();
	}

	/**
	 * Initializes the layout.
	 */
	private void initLayout() {
		getStyleClass().add(embedded ? "embeddeddayview" : "nonembeddeddayview");

		// Only the first constructor can supply drag state; the others get a DayViewTasksSettings
		// bound to this view, which loadEventsForDate later queries for isDragging and isResizing.
		if (this.displayOptions == null) {
			this.displayOptions = new DayViewTasksSettings(this);
		}

		this.dayViewLayout.setPaneForFixedColHeaders(this.anchorPaneFixedColsHeader);

		this.dayViewLayout.setTimelineView(this.timelineView);

		this.dayHeaderDate.setEmbeddedMode(this.embedded);
		if (!this.embedded) {
			this.dayViewLayout.setOnDragOver(event -> {
				Logger.getGlobal().info("onDragOver TransferMode: " + event.getTransferMode());
				event.acceptTransferModes(TransferMode.COPY_OR_MOVE);

				// Edge scrolling applies only while a node is being dragged and
				// daydragscrollborder is on; within 50 pixels of either edge the day shifts,
				// throttled to at most once per 750 ms. For a layout 800 pixels wide, x = 30 moves
				// back one day and x = 760 (over 750) moves forward one.
				if (DragDropContainer.draggedNode  != null && PropertyUtils.getBooleanPropertyOrDefault("daydragscrollborder", true)) {
					if (event.getX() < 50) {
						this.autoScrollDelay.runThrottled(750, () -> {
							this.startDate.set(this.calendarData.addDays(-1, this.startDate.get()));
							return Unit.INSTANCE;
						});
					}
					if (event.getX() > this.dayViewLayout.getWidth() - 50) {
						this.autoScrollDelay.runThrottled(750, () -> {
							this.startDate.set(this.calendarData.addDays(1, this.startDate.get()));
							return Unit.INSTANCE;
						});
					}
				}
				event.consume();
			});
		}

		// The timed layout and background follow the timeline's hour height, and the scroll
		// position is shared both ways, so scrolling either the events or the timeline keeps the
		// two aligned.
		if (!this.embedded && this.timelineView != null) {
			this.dayViewLayout.hourHeightProperty().bind(this.timelineView.hourHeightProperty());
			this.dayViewTimedBackground.hourHeightProperty().bind(this.timelineView.hourHeightProperty());
			this.scrollPaneTimedEvents.vvalueProperty().bindBidirectional(this.timelineView.scrollPaneVvalueProperty());
			this.timelineView.scrollPaneHeightProperty().bind(this.scrollPaneTimedEvents.heightProperty());
		}

		if (!this.embedded) {
			addEventHandler(KeyEvent.KEY_RELEASED, new WeakEventHandler<>(this.keyHandler));
		}

		this.dayViewLayout.setDragDropParent(this.dragDropParentPane);

		// restoreSplitHeader is never set to false here, so the divider is always tied to the
		// daysplitheader setting, with 0.1 as its default.
		if (this.restoreSplitHeader) {
			PropertyUtils.bindSplitPaneDivider(this.headerSplitPane, "daysplitheader", 0.1);
		}

		this.dayViewTimedBackground.setCalendarData(this.calendarData);

		if (!this.embedded) {
			// The swipe callbacks reuse the button actions with a null event, which those handlers
			// ignore; a swipe before initialize has installed them would find no action to call.
			new SwipeDetector(this, () -> this.buttonLeft.getOnAction().handle(null), () -> this.buttonRight.getOnAction().handle(null));
		}

		this.anchorPaneAllday.setOnMouseClicked((e) -> {
			// Only a primary-button double click reacts. With tasksswitchneweventtask on, choice 0
			// opens a new all-day event and choice 1 opens the task list at the shown date; any
			// other index does nothing.
			if (MouseButton.PRIMARY == e.getButton() && e.getClickCount() == 2) {
				if (PropertyUtils.getBooleanPropertyOrDefault("tasksswitchneweventtask", false)) {
					DialogUtils.showOptionDialog((index) -> {
						switch (index) {
							case 0: {
								createNewAllDayEvent();
								break;
							}
							case 1: {
								this.calendarActionsManager.setTaskListDate(null, startDate.get());
								break;
							}
						}
					}, new String[]{this.resourceBundle.getString("newevent"), this.resourceBundle.getString("newtask")});
				} else {
					createNewAllDayEvent();
				}
				e.consume();
			}
		});

		// Built from whatever calendar data and actions manager exist now; setCalendarData and
		// setCalendarActionsManager later overwrite its dataStore and actionsManager fields, so
		// they rely on this handler having been created first.
		this.allDayEventsController = new DragDropHandler<>(this.calendarData, this.dragDropParentPane, this.resourceBundle, this, this.calendarActionsManager, this.anchorPaneAllday);


		if (!this.embedded) {
			this.anchorPaneAllday.setOnDragOver(event -> {
				event.acceptTransferModes(TransferMode.ANY);
				event.consume();
			});
			this.scrollPaneTimedEvents.setPannable(true);
		}


		// The drop handler is installed even when embedded, although only non-embedded views
		// accept drags over this pane here.
		this.anchorPaneAllday.setOnDragDropped(this.allDayEventsController);
		if (!this.embedded) {
			DialogUtils.configureScrollPane(this.scrollPaneTimedEvents);
		}

		// Any change to one of the listed setting keys triggers a full reload of the shown day;
		// the field keeps the listener reachable after registration.
		this.settingsListener = () -> {
			reloadData();
		};
		PropertyUtils.registerRedrawableForKeys(this.settingsListener, "colordaytext", "dayweeknr", "dayheaderfont", "dayeventfont", "tasksoverduetoday", "iconsdisplayday", "tasksshowcollcal", "tasksdisplayday", "tasksdaywithoutduedate", "weekbackgroundalldayeventsswitch", "weekbackgroundtimedeventsswitch", "taskssortcalendarviews", "dayhours", "landscapedayoverlapevents", "sundayenabled", "sundaycolsunrise", "sundaycolsunset", "daylocation", "daydescription", "dayfadepastevents", "daybackgroundalldayeventsswitch", "dayalldayfont", "dateformat", "maintenanceforcetimeformat", "generalweekenddays", "dayborderevents", "dayfiltercalendars", "dragdrop", "daytimelinefontflexible", "colortimelinefont", "tasksoverdueoriginal", "dayshowstatusicons", "weatherdisplaydayviewheader", "tasksrecfuture");
	}

	/**
	 * Creates a new all day event.
	 */
	private void createNewAllDayEvent() {
		com.prilelia.desktop.model.db.Event event = new com.prilelia.desktop.model.db.Event();
		event.setStartTime(this.startDate.get());
		// The event spans exactly one calendar day from the shown start and is only opened in the
		// details editor, not stored here.
		event.setEndTime(calendarData.addDays(1, event.getStartTime()));
		event.setAllday(true);
		calendarActionsManager.openEventDetails(event);
	}

	public void initialize() {
		scrollPaneTimedEvents.setFitToWidth(true);
		if (this.buttonLeft != null) {
			// Each button only sets the start date property; the listener from setStartDate then
			// reloads and scrolls, so no reload is needed here.
			this.buttonLeft.setOnAction(event -> this.startDate.set(this.calendarData.addDays(-1, this.startDate.get())));
		}
		if (this.buttonToday != null) {
			this.buttonToday.setOnAction(event -> this.startDate.set(this.calendarData.getTodayStart()));
		}
		if (this.buttonRight != null) {
			this.buttonRight.setOnAction(event -> this.startDate.set(this.calendarData.addDays(1, this.startDate.get())));
		}
	}

	@Override
	public final String getXMLFilename() {
		return "/com/prilelia/desktop/controller/dayview.fxml";
	}

	@Override
	public void setStartDate(ObjectProperty<Date> startDate) {
		// The property itself, not its current value, is passed to the children, so they follow
		// later date changes on their own.
		super.setStartDate(startDate);

		this.dayViewLayout.setDate(startDate, 0);
		this.dayHeaderDate.setDate(startDate);
		this.dayViewTimedBackground.setStartDate(startDate);

		loadEventsForDate(startDate.get());

		// Each change restyles the all-day area for today, reloads from the property's current
		// value and scrolls to the current time if needed. The field holds the only strong
		// reference, because the property gets only a weak wrapper.
		this.startDateListener = (observable, oldValue, newValue) -> {
			DialogUtils.setTodayStyle(this.calendarData.isToday(newValue), anchorPaneAllday);
			loadEventsForDate(startDate.get());
			scrollToStartTime(startDate);
		};
		startDate.addListener(new WeakChangeListener<>(this.startDateListener));

		scrollToStartTime(startDate);
	}

	private void scrollToStartTime(ObjectProperty<Date> startDate) {
		// Scrolls only when the shown day is today, to the y position the layout gives for the
		// current time; deferring it with Platform.runLater lets it run after the current event
		// handling finishes.
		if (this.calendarData.isToday(startDate.get())) {
			Calendar calendar = this.calendarData.getCalendar();
			calendar.setTime(startDate.get());
			Platform.runLater(() ->
					Utils.scrollToPosition(scrollPaneTimedEvents, dayViewLayout.getYForTime(calendar, this.calendarData.getNow()), false));
		}
	}

	@Override
	public void reloadData(TaskFilter... filter) {
		// The filter arguments are ignored; the current start date is always reloaded in full.
		loadEventsForDate(this.startDate.get());
	}

	@Override
	public boolean showsDate(Date date) {
		// Date.equals compares exact milliseconds, so a date at noon on the shown day is false
		// when the start date is that day's midnight.
		return getStartDate().equals(date);
	}

	/**
	 * Loads and displays all events and tasks for the specified date.
	 * @param date The date.
	 */
	private void loadEventsForDate(Date date) {
		DialogUtils.setTodayStyle(this.calendarData.isToday(date), anchorPaneAllday);

		if (this.timelineView != null) {
			this.timelineView.setFont(PropertyUtils.getFontProperty("daytimelinefontflexible", "12:0"));
		}

		// Switching to a different day empties the timed layout and all-day list at once, so the
		// old day's items never show while the new ones load; reloading the same day keeps them
		// until replaced.
		if (!DateUtils.datesEqual(this.displayedDate, date)) {
			this.dayViewLayout.setEvents(null, this.calendarActionsManager, this.modularLayout);
			this.listViewAllday.getChildren().clear();
		}

		// The requested date is compared with the live start date before loading, after loading
		// and again on the FX thread, and work for a day the user has already left is dropped. The
		// indicator is acquired only after the first check passes and released exactly once on
		// either later path.
		this.reloadDebouncer.debounce(() -> {
			if (date.equals(startDate.get())) {
				if (this.loadingIndicator != null) {
					this.loadingIndicator.acquire();
				}
				// During a drag, all events for the day are fetched with the resizing flag and
				// then filtered; otherwise the normal day list is filtered and copied. Calendars
				// listed in dayfiltercalendars are removed afterwards.
				List<CalendarItem> eventsAysnc = this.displayOptions.isDragging() ?
						this.calendarData.filterEventList(this.calendarData.getAllEventsForDay(date, false, false, this.displayOptions.isResizing()), true) :
						new ArrayList<>(this.calendarData.filterEvents(this.calendarData.getEventsForDay(date), true));
				List<CalendarItem> events = (List<CalendarItem>) CalendarDataManager.excludeTypedEvents(eventsAysnc, PropertyUtils.getIntegerSetProperty("dayfiltercalendars", ""));

				// make sure the date is still the one we want to load
				if (date.equals(startDate.get())) {

					this.calendarData.downloadManager.mergeEventsForDate(events, date);

					// Only items visible between the date and one day later become all-day text
					// items.
					List<CalendarItem> itemsForDate = EventDisplayHelper.filterVisibleInRange(events, date, this.calendarData.addDays(1, date));

					boolean fadePastEventsHorizontal = PropertyUtils.getBooleanPropertyOrDefault("daybackgroundalldayeventsswitch", true);
					boolean cuttingLeft = PropertyUtils.getBooleanPropertyOrDefault("weekbackgroundtimedeventsswitch", false);
					Font font = PropertyUtils.getFontProperty("dayalldayfont", "13:0");
					DialogUtils.toColor(PropertyUtils.getColorProperty("colordaytext", -1));
					Date nextDayDate = this.calendarData.addDays(1, date);
					Platform.runLater(() -> {
						// make sure the date is still the one we want to load
						if (date.equals(startDate.get())) {
							List<com.prilelia.desktop.view.TextItemView> elements = new ArrayList<>();
							for (CalendarItem item : itemsForDate) {
								elements.add(EventDisplayHelper.createTextItemView(item, this.calendarData,
										this.calendarActionsManager, date, nextDayDate, font,
										"iconsdisplayday", fadePastEventsHorizontal, cuttingLeft,
										PropertyUtils.getWeekIntegerPropertyOrDefault(null, "monthhours", 0),
										false, PropertyUtils.getBooleanPropertyOrDefault("dayshowstatusicons", true), false,
										this.resourceBundle, true, "dayfadepastevents", false,
										DialogUtils.toColor(PropertyUtils.getColorProperty("colordaytext", -1)),
										new DescriptionStyle(0), null, this.modularLayout));
							}

							// displayedDate changes only once a day is actually drawn, so the
							// clearing check above and modifyStartDateOfNewEvent use the last day
							// really shown.
							this.displayedDate = date;

							// The timed layout receives only the items passing filterSimpleEvents,
							// while the background receives the full list.
							this.dayViewLayout.setEvents(EventDisplayHelper.filterSimpleEvents(events), calendarActionsManager, this.modularLayout);
							this.dayViewTimedBackground.setEvents(events);

							this.listViewAllday.getChildren().setAll(elements);

							// CSS and layout are forced so prefHeight reflects the new children;
							// the divider moves only if the content fills less than half the pane,
							// capped at 0.25. Height 60 in a 400 pane gives 70/400 = 0.175; height
							// 150 gives 0.4, capped to 0.25; height 250 leaves it unchanged.
							if (!this.embedded && PropertyUtils.getBooleanPropertyOrDefault("dayresallarea", false)) {
								this.listViewAllday.applyCss();
								this.listViewAllday.layout();
								double height = this.listViewAllday.prefHeight(this.listViewAllday.getWidth());
								if (height > 0) {
									double totalHeight = this.headerSplitPane.getHeight();
									if (height * 2 < totalHeight) {
										this.headerSplitPane.setDividerPosition(0, Math.min(0.25, (height + 10) / totalHeight));
									}
								}
							}

							// update the all-day events view
							DialogUtils.updateDayEvents(this.calendarData, date, events, this.anchorPaneAllday);
						}
						// Released even when the date check just above failed, balancing the
						// earlier acquire.
						if (this.loadingIndicator != null) {
							this.loadingIndicator.release();
						}
					});
				} else {
					if (this.loadingIndicator != null) {
						this.loadingIndicator.release();
					}
				}

			}
		}, null);
	}

	@Override
	public void setCalendarData(CalendarDataManager calendarData) {
		super.setCalendarData(calendarData);

		this.dayViewLayout.setCalendarData(calendarData);
		this.dayHeaderDate.setCalendarData(calendarData);
		// The header's layout context is built with the actions manager current at this moment.
		this.dayHeaderDate.setProgramSettings(new LayoutContext(this.resourceBundle, calendarData, calendarActionsManager));
		this.dayHeaderDate.setCalendarActionsManager(calendarActionsManager);
		this.dayViewTimedBackground.setCalendarData(calendarData);
		this.allDayEventsController.dataStore = calendarData;
		// Both listeners are added through weak wrappers, so the fields holding them keep them
		// alive; each call registers them again on the given manager's lists.
		calendarData.downloadManager.editingEvents.addListener(new WeakListChangeListener<>(this.dataChangeListener));
		this.recurrenceChangeListener = new DayViewChangeListener(this);
		calendarData.downloadManager.recurrenceListeners.addListener(new WeakChangeObserver(this.recurrenceChangeListener));
	}

	@Override
	public void setCalendarActionsManager(CalendarActionsManager calendarActionsManager) {
		super.setCalendarActionsManager(calendarActionsManager);
		this.allDayEventsController.actionsManager = calendarActionsManager;
	}

	@Override
	public void modifyStartDateOfNewEvent(NewEventData calEvent) {
		super.modifyStartDateOfNewEvent(calEvent);
		// Prefers the last day actually drawn over the requested start date, which may still be
		// loading.
		Date date = this.displayedDate != null ? this.displayedDate : this.startDate.get();
		if (calEvent.startDate != null && calEvent.endDate != null) {
			// With both times set, the duration is kept: a 10:00 to 11:30 event has 90 minutes,
			// and the end is set from the start as it stands after setStartDate plus those 90
			// minutes.
			long duration = calEvent.endDate.getTime() - calEvent.startDate.getTime();
			calEvent.setStartDate(this.calendarData.getEventsInRange(date, calEvent.startDate));
			calEvent.setKeepTimes(true);
			calEvent.setEndDate(new Date(calEvent.startDate.getTime() + duration));
		} else {
			calEvent.startDate = date;
			// Otherwise the event becomes all-day, ending editdefaultduration minutes after the
			// date; the default 60 gives 3,600,000 ms, and the long literals keep the product from
			// overflowing int.
			calEvent.endDate = new Date(date.getTime() + (PropertyUtils.getIntegerProperty("editdefaultduration", 60) * 60L * 1000L));
			calEvent.allDay = true;
		}
	}

	@Override
	public Date getStartDate() {
		return this.startDate.get();
	}

	/**
	 * Sets the overlap events bindable boolean
	 * @param overlapEvents the new overlap events value.
	 */
	public void setOverlapEvents(BooleanProperty overlapEvents) {
		this.dayViewLayout.setOverlapEvents(overlapEvents);
	}

	@Override
	public List<Date> getVisibleDays() {
		// Returns a one-element immutable list, since the view always shows a single day.
		return Collections.singletonList(this.startDate.get());
	}
}
