package com.prilelia.desktop.view.agenda;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.foundation.ChangeObserver2;
import com.prilelia.desktop.foundation.DateUtils;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.Dimensions;
import com.prilelia.desktop.model.CalendarItem;
import com.prilelia.desktop.model.EventDisplayHelper;
import com.prilelia.desktop.model.TaskFilter;
import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.CalendarDateView;
import com.prilelia.desktop.view.DescriptionStyle;
import com.prilelia.desktop.view.DragDropHandler;
import com.prilelia.desktop.view.TextItemView;
import com.prilelia.desktop.view.month.DateViewable;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * One day of the agenda: an optional month header, the day header and the events and tasks of the day,
 * with the current time and sunrise/sunset rows between them. The items are loaded in the background.
 */
public class AgendaViewsSubViewSingleDay extends StackPane implements CalendarDateView, DateViewable {

	/** Holds the month header, the day header and the items. */
	public final VBox vBox = new VBox();

	/** The day header: date label, second label and pop-out icon. */
	public final HBox hBoxHeader = new HBox(5);

	/** The main label of the day header. */
	public final Label dateLabel = new Label();

	/** The icon that opens the day in its own window (set up by the month view's pop-up). */
	public final ImageView popoutIconImageView = new ImageView();

	/** How the descriptions of the events are shown. */
	public DescriptionStyle descriptionDisplayOptions = DescriptionStyle.getCollapsedLines();

	/** The date whose items are shown. */
	public Date shownDate;

	private final Label subLabel = new Label();
	private final Label monthHeaderLabel;
	private final VBox itemsBox = new VBox(2);

	private final LayoutContext layoutContext;
	private final AgendaViewItemFactory factory;
	private final boolean backgroundColorDates;
	private final DragDropHandler<AgendaViewsSubViewSingleDay> dropHandler;

	private CalendarDataManager calendarData;
	private CalendarActionsManager actionsManager;
	private ObjectProperty<Date> selectedDayProperty;

	private List<CalendarItem> events = Collections.emptyList();
	private boolean forceDisplayOfMonthHeader;
	private boolean hasMonthHeader;
	private boolean autoReloadEvents;
	private volatile boolean loadingData;

	private final List<Runnable> loadFinishedListeners = new ArrayList<>();

	/** Reloads the day when the events of the calendar data change (if auto reload is on). */
	private final ChangeObserver2 changeListener = () -> {
		if (autoReloadEvents) {
			reloadData();
		}
	};

	/**
	 * @param layoutContext 		the translations, calendar data and actions
	 * @param dragDropPane 			the pane events are dragged over (may be null)
	 * @param factory 				creates the headers and the item views
	 * @param backgroundColorDates 	true to colour the day header like the day (weekend, today)
	 */
	public AgendaViewsSubViewSingleDay(final LayoutContext layoutContext, final Pane dragDropPane, final AgendaViewItemFactory factory, final boolean backgroundColorDates) {
		this.layoutContext = layoutContext;
		this.calendarData = layoutContext.database;
		this.actionsManager = layoutContext.actions;
		this.factory = factory;
		this.backgroundColorDates = backgroundColorDates;

		getStyleClass().add("agenda-day");

		monthHeaderLabel = createMonthHeader(layoutContext, new Date());
		monthHeaderLabel.managedProperty().bind(monthHeaderLabel.visibleProperty());
		monthHeaderLabel.setVisible(false);

		dateLabel.getStyleClass().add("agenda-date-label");
		subLabel.getStyleClass().add("agenda-date-sublabel");
		subLabel.managedProperty().bind(subLabel.visibleProperty());
		Region spacer = new Region();
		HBox.setHgrow(spacer, Priority.ALWAYS);
		hBoxHeader.setAlignment(Pos.CENTER_LEFT);
		hBoxHeader.getStyleClass().add("agenda-day-header");
		hBoxHeader.getChildren().addAll(dateLabel, subLabel, spacer, popoutIconImageView);

		itemsBox.setPadding(new Insets(2, 0, 5, 5));
		itemsBox.setFillWidth(true);

		vBox.getChildren().addAll(monthHeaderLabel, hBoxHeader, itemsBox);
		getChildren().add(vBox);

		factory.configureDay(this);

		dropHandler = new DragDropHandler<>(calendarData, dragDropPane, layoutContext.bundle, this, actionsManager, dragDropPane);
		setOnDragDropped(dropHandler);

		setOnMouseClicked(event -> {
			if (shownDate != null && selectedDayProperty != null) {
				selectedDayProperty.set(shownDate);
			}
		});
	}

	/** Creates a label showing the month (and year) of the date, as shown above the first day of a month. */
	public static Label createMonthHeader(final LayoutContext layout, final Date date) {
		Label label = new Label(getMonthHeaderText(layout, date));
		label.getStyleClass().add("month-header-label");
		label.setMaxWidth(Double.MAX_VALUE);
		label.setFont(PropertyUtils.getFontProperty("agendafonttitle", "14:0"));
		return label;
	}

	/** The text of the month header of the date, e.g. "March 2026". */
	public static String getMonthHeaderText(final LayoutContext layout, final Date date) {
		return layout.database.createDateFormat("MMMM yyyy", new ConvertTranslations()).format(date);
	}

	@Override
	public void setCalendarData(final CalendarDataManager calendarData) {
		this.calendarData = calendarData;
		dropHandler.dataStore = calendarData;
	}

	@Override
	public void setStartDate(final ObjectProperty<Date> startDate) {
		shownDate = startDate.get();
		updateHeader();
		reloadData();
	}

	@Override
	public void setSelectedDayProperty(final ObjectProperty<Date> selectedDay) {
		this.selectedDayProperty = selectedDay;
	}

	@Override
	public void setCalendarActionsManager(final CalendarActionsManager actionsManager) {
		this.actionsManager = actionsManager;
		dropHandler.actionsManager = actionsManager;
	}

	@Override
	public Date getStartDate() {
		return shownDate;
	}

	@Override
	public boolean showsDate(final Date date) {
		return shownDate != null && shownDate.equals(date);
	}

	public boolean isLoadingData() {
		return loadingData;
	}

	public boolean isForceDisplayOfMonthHeader() {
		return forceDisplayOfMonthHeader;
	}

	/** Shows the month header also when the day is not the first of its month. */
	public void setForceDisplayOfMonthHeader(final boolean forceDisplayOfMonthHeader) {
		this.forceDisplayOfMonthHeader = forceDisplayOfMonthHeader;
	}

	public boolean isHasMonthHeader() {
		return hasMonthHeader;
	}

	/** Reloads the day whenever the events of the calendar data change. */
	public void setAutoReloadEvents(final boolean autoReloadEvents) {
		if (autoReloadEvents && !this.autoReloadEvents) {
			calendarData.listChangeNotifier.addWeakListener(changeListener);
		} else if (!autoReloadEvents && this.autoReloadEvents) {
			calendarData.listChangeNotifier.removeListener(changeListener);
		}
		this.autoReloadEvents = autoReloadEvents;
	}

	public void addLoadFinishedListener(final Runnable listener) {
		loadFinishedListeners.add(listener);
	}

	/** The y offset at which the day header starts (below the month header, if it is shown). */
	public double getEventOffsetY() {
		return hasMonthHeader ? monthHeaderLabel.getHeight() : 0;
	}

	public List<CalendarItem> getEvents() {
		return events;
	}

	@Override
	public void reloadData(final TaskFilter... filters) {
		final Date date = shownDate;
		if (date == null) {
			return;
		}
		loadingData = true;
		CalendarDataManager.threadPool.submit(() -> {
			List<? extends CalendarItem> items = loadItems(date);
			Platform.runLater(() -> {
				// Only show the items, if the date did not change meanwhile
				if (date.equals(shownDate)) {
					setEvents(date, items);
				}
			});
		});
	}

	/** Loads the items of the day as the agenda shows them (tasks, order, calendar filter). */
	private List<? extends CalendarItem> loadItems(final Date date) {
		List allEvents;
		if (PropertyUtils.getBooleanPropertyOrDefault("tasksdisplayagenda", true)) {
			allEvents = calendarData.filterEventList(calendarData.getAllEventsForDay(date, true, true,
					PropertyUtils.getBooleanPropertyOrDefault("tasksagendawithoutduedate", false)), true);
		} else {
			allEvents = new ArrayList<>(calendarData.filterEvents(calendarData.getEventsForDay(date), true));
		}
		if (PropertyUtils.getBooleanPropertyOrDefault("agendaalldaybelowtimed", false)) {
			allEvents = EventDisplayHelper.sortAlldayFirst(allEvents);
		}
		return CalendarDataManager.excludeTypedEvents(allEvents, PropertyUtils.getIntegerSetProperty("agendafiltercalendars", ""));
	}

	/**
	 * Shows the items of the given date.
	 *
	 * @param date 	the date
	 * @param items the events and tasks of the date
	 */
	public void setEvents(final Date date, final List<? extends CalendarItem> items) {
		this.shownDate = date;
		this.events = items == null ? Collections.<CalendarItem>emptyList() : new ArrayList<>(items);

		updateHeader();

		final Date nextDate = calendarData.addDays(1, date);
		final Date now = calendarData.getNow();
		final boolean today = calendarData.isToday(date);
		final boolean fadePast = PropertyUtils.getBooleanPropertyOrDefault("agendafadepast", false);
		final boolean subtasks = PropertyUtils.getBooleanPropertyOrDefault("tasksdisplayagendasubtasks", true);

		// Sunrise and sunset, as minutes of the day
		final boolean showSun = PropertyUtils.getBooleanPropertyOrDefault("sunenabled", false)
				&& PropertyUtils.getBooleanPropertyOrDefault("sunagendaenabled", false);
		Date sunrise = null;
		Date sunset = null;
		if (showSun) {
			Dimensions sun = DateUtils.getSunMoonData(date);
			sunrise = minutesOfDay(date, sun.width);
			sunset = minutesOfDay(date, sun.height);
		}
		boolean currentTimeShown = !today;

		final List<Node> rows = new ArrayList<>();
		for (CalendarItem item : events) {
			Date start = item instanceof SimpleEvent && !item.isAlldayOrTask() ? ((SimpleEvent) item).getStartTime() : null;
			if (start != null) {
				if (sunrise != null && !start.before(sunrise)) {
					rows.add(factory.createSunriseSunsetRow(calendarData, sunrise, SunriseSunsetRow.Type.SUNRISE));
					sunrise = null;
				}
				if (!currentTimeShown && start.after(now)) {
					rows.add(factory.createCurrentTimeRow(calendarData));
					currentTimeShown = true;
				}
				if (sunset != null && !start.before(sunset)) {
					rows.add(factory.createSunriseSunsetRow(calendarData, sunset, SunriseSunsetRow.Type.SUNSET));
					sunset = null;
				}
			}

			Node view = null;
			if (item instanceof SimpleEvent) {
				TextItemView eventView = factory.createEventView((SimpleEvent) item, date, nextDate, descriptionDisplayOptions);
				if (fadePast && ((SimpleEvent) item).getEndTime().before(now)) {
					eventView.setOpacity(0.5);
				}
				view = eventView;
			} else if (item instanceof GTasksTask) {
				view = factory.createTaskView((GTasksTask) item, layoutContext, subtasks, 0);
			}
			if (view != null) {
				rows.add(view);
			}
		}
		if (sunrise != null) {
			rows.add(factory.createSunriseSunsetRow(calendarData, sunrise, SunriseSunsetRow.Type.SUNRISE));
		}
		if (!currentTimeShown) {
			rows.add(factory.createCurrentTimeRow(calendarData));
		}
		if (sunset != null) {
			rows.add(factory.createSunriseSunsetRow(calendarData, sunset, SunriseSunsetRow.Type.SUNSET));
		}
		if (PropertyUtils.getBooleanPropertyOrDefault("agendaseplinedays", false)) {
			rows.add(new AgendaDividerLineRow());
		}

		itemsBox.getChildren().setAll(rows);

		loadingData = false;
		for (Runnable listener : new ArrayList<>(loadFinishedListeners)) {
			listener.run();
		}
	}

	/** The date of the day at the given minute of the day. */
	private Date minutesOfDay(final Date day, final int minutes) {
		Calendar calendar = calendarData.getCalendar();
		calendar.setTime(day);
		calendar.set(Calendar.HOUR_OF_DAY, minutes / 60);
		calendar.set(Calendar.MINUTE, minutes % 60);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	/** Fills the day header and shows the month header on the first day of a month (or when forced). */
	private void updateHeader() {
		if (shownDate == null) {
			return;
		}
		DayHeader header = factory.createDayHeader(shownDate, calendarData);
		dateLabel.setText(header.headerText);
		subLabel.setText(header.subText);
		subLabel.setVisible(header.subText != null);

		Calendar calendar = calendarData.getCalendar();
		calendar.setTime(shownDate);
		hasMonthHeader = forceDisplayOfMonthHeader || calendar.get(Calendar.DATE) == 1;
		monthHeaderLabel.setText(getMonthHeaderText(layoutContext, shownDate));
		monthHeaderLabel.setVisible(hasMonthHeader);

		if (backgroundColorDates) {
			DialogUtils.setTodayStyle(calendarData.isToday(shownDate), hBoxHeader);
		}
		DialogUtils.toggleStyleClass(calendarData.isToday(shownDate), "today", hBoxHeader);
	}
}
