/*
 * Renders one row of a month grid: a horizontal strip of day cells that loads each day's calendar
 * items, sorts them, lines up multi-day all-day events across days and draws one banner per
 * multi-day event over the cells. setStartDate, reloadData and edits to in-progress events all
 * lead to loadEvents, which debounces a call to renderDays. renderDays gathers and orders the data
 * on the calling thread and then posts every node change with Platform.runLater. In that posted
 * task, collectSpanningEvents works out the spans and layoutOverlays places the banners on the
 * parent pane. lastRenderedDate, the overlay lists and widthListener carry state from one render
 * to the next.
 */
package com.prilelia.desktop.view.month;

import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.foundation.CalendarActionsManager.ViewType;
import com.prilelia.desktop.foundation.DateUtils;
import com.prilelia.desktop.foundation.Debouncer;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.model.CalendarItem;
import com.prilelia.desktop.model.TaskFilter;
import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.network.NewEventData;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.EditingEventStore;
import com.prilelia.desktop.persistency.EditingEventWrapper;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.DescriptionStyle;
import com.prilelia.desktop.view.EqualSizesLayout;
import com.prilelia.desktop.view.TextEventView;
import com.prilelia.desktop.view.CalendarDateView;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.WeakListChangeListener;
import javafx.geometry.HPos;
import javafx.geometry.Orientation;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

import org.jetbrains.annotations.NotNull;

/**
 * The parent must be a MonthViewSubViewWithOverlay, because the overlay code casts getParent() to
 * that type before adding or removing banner nodes.
 */
public class MonthViewSubView extends EqualSizesLayout implements DateViewable, CalendarDateView {

    /**
     * Number of days.
     */
    private int dayCount = 7;

    protected CalendarDataManager calendarData;
    /**
     * Index i is the cell for startDate plus i days, in every loop over this list.
     */
    private List<MonthViewsSubViewSingleDay> days;
    /**
     * Comparing this property's value with a captured date is how renderDays drops renders that
     * are out of date.
     */
    private ObjectProperty<Date> startDate;
    private CalendarActionsManager actionsManager;

    /**
     * Overlay views added to the parent pane.
     */
    private List<Node> overlayNodes = new ArrayList<>();

    /**
     * Removes the position listeners registered for the current overlay views.
     */
    private final List<Runnable> overlayListenerRemovals = new ArrayList<>();

    /**
     * Width listener of the latest render.
     */
    private ChangeListener<Number> widthListener;

    private LayoutContext context;

    /**
     * Each cell gets its own style from createDayContext and a double-click callback. The callback
     * reads the "monthopendoubleclickview" preference on each click: 0 opens the day view, 1 the
     * week boxes view, 2 the agenda, 3 prints, and 5 creates a new event starting on the clicked
     * date. Value 4 and any unlisted value do nothing.
     */
    public MonthViewSubView(LayoutContext context, Pane parent) {
        super(Orientation.HORIZONTAL);

        this.context = context;

        // This registers the edit listener, so context.database must be set before construction.
        this.setCalendarData(context.database);
        setMinHeight(0);
        days = new ArrayList<>();

        for (int i=0; i<dayCount; i++) {
            DefaultMonthViewStyle style = createDayContext(context);
            MonthViewsSubViewSingleDay dayView = new MonthViewsSubViewSingleDay(context, parent,
                    new MonthViewsSubViewSingleDayHeader(context, style), style, false,
                    d -> {
                        final int onClick = PropertyUtils.getIntegerProperty("monthopendoubleclickview", 0);
                        switch (onClick) {
                            case 0:
                                // Open day
                                context.actions.switchView(d, ViewType.DAY);
                                break;
                            case 1:
                                // Open week
                                context.actions.switchView(d, ViewType.WEEKBOXES);
                                break;
                            case 2:
                                context.actions.switchView(d, ViewType.AGENDA);
                                break;
                            case 3:
                                context.actions.printView();
                                break;
                            case 5:
                                // New event
                                final NewEventData newEvent = new NewEventData();
                                newEvent.startDate = d;
                                context.actions.createEvent(null, newEvent);
                                break;
                        }
                    });

            days.add(dayView);
            // Unbounded maximum sizes let the equal-sizes layout stretch every cell to its share
            // of the row.
            dayView.setMaxWidth(Double.MAX_VALUE);
            dayView.setMaxHeight(Double.MAX_VALUE);
            getChildren().add(dayView);
        }

    }

    /**
     * Subclasses can override this to supply a different style. It is called once per cell inside
     * the constructor.
     */
    @NotNull
    protected DefaultMonthViewStyle createDayContext(LayoutContext context) {
        return new DefaultMonthViewStyle(context);
    }

    /**
     * A null flag counts as not all-day. Both preferences default to true.
     */
    public static boolean isUseCalendarColorsForText(Boolean allDay) {
        if(allDay != null && allDay) {
            return PropertyUtils.getBooleanPropertyOrDefault("monthswcalcoltxtallday", true);
        } else {
            return PropertyUtils.getBooleanPropertyOrDefault("monthswcalcoltxt", true);
        }
    }

    @Override
    public void setCalendarData(CalendarDataManager calendarData) {
        this.calendarData = calendarData;

        // The weak wrapper keeps the data manager's list from holding this view alive. The strong
        // reference is the calendarChangeListener field.
        calendarData.downloadManager.editingEvents.addListener(new WeakListChangeListener<>(calendarChangeListener));
    }

    @Override
    public void setStartDate(ObjectProperty<Date> startDate) {
        // On the first call there is no old date, so the comparison decides whether the first load
        // happens.
        final Date oldDate = this.startDate != null? this.startDate.get() : null;
        this.startDate = startDate;

        // Only the value at call time is compared. Later changes to the property do not trigger a
        // reload from here.
        if (!DateUtils.datesEqual(oldDate, startDate.get())) {
            reloadData();
        }
    }

    @Override
    public Date getStartDate() {
        // setStartDate must have been called first, because the property is null until then.
        return this.startDate.get();
    }

    @Override
    public void setCalendarActionsManager(CalendarActionsManager actionsManager) {
        // Kept for the banner views that layoutOverlays creates later, and passed on to each cell
        // now.
        this.actionsManager = actionsManager;
        for (MonthViewsSubViewSingleDay day : days) {
            day.setCalendarActionsManager(actionsManager);
        }
    }

    /**
     * Displayed month for the property to say if dates of other months are displayed.
     */
    private SimpleIntegerProperty displayedMonth;

    /**
     * renderDays compares this value with Calendar.MONTH, so it has to hold a zero-based month.
     */
    public void setDisplayedMonth(SimpleIntegerProperty displayedMonth) {
        this.displayedMonth = displayedMonth;
    }

    public SimpleIntegerProperty getDisplayedMonth() {
        return displayedMonth;
    }

    @Override
    public void reloadData(TaskFilter... filters) {
        // An empty reuse list makes renderDays fetch every visible day again.
        loadEvents(Collections.emptyList(), filters);
    }

    /**
     * A day goes into the reuse list when it holds no in-progress edit and the download manager
     * merges nothing for its date. Such days keep their current items, and every other day is
     * fetched again. Example: if one cell shows an event being edited, six days qualify, 6 < 7,
     * and only that one day is reloaded. If all seven qualify, nothing is reloaded.
     */
    private final ListChangeListener<EditingEventWrapper> calendarChangeListener = change -> {
        List<MonthViewsSubViewSingleDay> daysToReload = days.stream()
                .filter(singleDay -> {
                    if (!EditingEventStore.containsEditingEvent(singleDay.getEvents())) {
                        List<CalendarItem> mergedEvents = new ArrayList<>();
                        calendarData.downloadManager.mergeEventsForDate(mergedEvents, singleDay.getStartDate());
                        return mergedEvents.isEmpty();
                    }
                    return false;
                })
                .collect(Collectors.toList());

        int size = daysToReload.size();
        if (size < dayCount) {
            // Reload the data
            loadEvents(daysToReload);
        }
    };

    /**
     * Written only inside the runLater task, so it names the week that was last put on screen.
     */
    private Date lastRenderedDate;

    /**
     * The start date is read once here and carried into the debounced task. renderDays uses it to
     * detect that navigation happened in between.
     */
    protected void loadEvents(List<MonthViewsSubViewSingleDay> daysToReload, TaskFilter... filters) {
        Date startDate = this.startDate.get();
        // Check if it makes sense to reload at all
        if (filters.length > 0) {
            boolean showTasks = false;

            for (int i=0; i<dayCount; i++) {
                Date day = calendarData.addDays(i, startDate);

                if(DialogUtils.dayMatchesFilters(day, calendarData, "tasksmonthwithoutduedate", filters)) {
                    showTasks = true;
                    break;
                }
            }
            if(!showTasks) {
                // Nothing to reload for these filters
                return;
            }
        }


        // On the first render this is null, so nothing is cleared. After navigation, the cells are
        // emptied at once and the banners removed, so the old week does not stay visible during
        // the debounce delay.
        if (lastRenderedDate != null && !lastRenderedDate.equals(startDate)) {
            // The start date has changed. Clear all events immediately.
            Calendar cal = calendarData.createCalendarAt(startDate);
            for (int i = 0; i < dayCount; i++) {
                days.get(i).setEvents(cal.getTime(), null, null, null, PropertyUtils.getBooleanPropertyOrDefault("monthappendlocation", false));
                cal.add(Calendar.DATE, 1);
            }
            removeOverlays();
        }

        // Calls that arrive in quick succession are collapsed by the debouncer, and each scheduled
        // task carries its own captured start date.
        reloadDebouncer.debounce(() -> renderDays(daysToReload, startDate), null);
    }

    private final Debouncer reloadDebouncer = new Debouncer(1000, true, true);

    /**
     * The caller's start date must still be the current one, or the method returns without
     * touching the UI. All work on nodes happens in the task posted at the end.
     */
    protected final void renderDays(List<MonthViewsSubViewSingleDay> daysToReload, Date startDate) {
        if (!this.startDate.get().equals(startDate)) {
            // The view has already moved on.
            return;
        }

        final Calendar cal = calendarData.createCalendarAt(startDate);
        // Events up to startDate plus dayCount days are cached before the per-day queries. The
        // date is checked again afterwards because the view may have moved on while caching ran.
        calendarData.cacheEventsUntil(cal, calendarData.addDays(dayCount, startDate));

        if (!this.startDate.get().equals(startDate)) {
            // The view has already moved on.
            return;
        }

        boolean widgetBanner = PropertyUtils.getBooleanPropertyOrDefault("monthwidgetbanner", true);
        boolean orderallday = PropertyUtils.getBooleanPropertyOrDefault("orderallday", false);

        List<List<CalendarItem>> dayItems = new ArrayList<>();

        for (int i=0; i<dayCount; i++) {
            List<CalendarItem> items;
            // A hidden day gets an empty list. A day in the reuse list keeps the same list object
            // it already holds, which is then sorted in place below.
            if(isDayVisible(cal)) {
                if(daysToReload.contains(days.get(i))) {
                    items = days.get(i).getEvents();
                } else {
                    // When tasks are shown in the month, the day's items come from loadTasks.
                    // Otherwise only simple events are loaded. In both cases the result goes
                    // through filterTasks and then drops the calendars listed in
                    // "monthfiltercalendars".
                    boolean loadSimpleEvents = !showsTasksInMonth();
                    items = (List<CalendarItem>) CalendarDataManager.excludeTypedEvents(
                                filterTasks(loadSimpleEvents
                                        ? new ArrayList<>(calendarData.filterEvents(loadSimpleEvents(cal.getTime()), true))
                                        : calendarData.filterEventList(
                                    loadTasks(cal.getTime(), true, true, PropertyUtils.getBooleanPropertyOrDefault("tasksmonthwithoutduedate", false)),  true)),
                            PropertyUtils.getIntegerSetProperty("monthfiltercalendars", ""));
                    // In-progress edits for this date are added to the day's list after the other
                    // filters have run.
                    calendarData.downloadManager.mergeEventsForDate(items, cal.getTime());
                }
            } else {
                items = Collections.emptyList();
            }
            dayItems.add(items);
            cal.add(Calendar.DATE, 1);
        }
        // cal is reset to the row's first day because the runLater task captures it and walks the
        // days again.
        cal.setTime(startDate);

        for (int i=0; i<dayCount; i++) {
            List<CalendarItem> items = dayItems.get(i);

            // Non-task items come before GTasksTask items, and all-day items or tasks before timed
            // ones. With banners on, all-day items sort longest first, so a three-day event is
            // placed above a one-day event. Timed items sort by start in the calendar time zone.
            // Ties between SimpleEvents are broken by manual sort order and then calendar id,
            // unless "orderallday" is set. Any remaining tie is broken by display title.
            Collections.sort(items, (t1, t2) -> {
                int r = 0;
                if (t1 instanceof GTasksTask && !(t2 instanceof GTasksTask)) {
                    r = 1;
                } else if (!(t1 instanceof GTasksTask) && t2 instanceof GTasksTask) {
                    r = -1;
                } else if (t1.isAlldayOrTask() && !t2.isAlldayOrTask()) {
                    r = -1;
                } else if (!t1.isAlldayOrTask() && t2.isAlldayOrTask()) {
                    r = 1;
                } else if (t1.isAlldayOrTask() && t2.isAlldayOrTask()) {
                    if (widgetBanner) {
                        r = Long.valueOf(t2.getDuration()).compareTo(t1.getDuration());
                    }
                } else {
                    Date d1 = t1.getDate(calendarData.getTimeZone());
                    Date d2 = t2.getDate(calendarData.getTimeZone());
                    r = d1.compareTo(d2);
                }
                if (r == 0 && !orderallday &&
                        t1 instanceof SimpleEvent && t2 instanceof SimpleEvent) {
                    // First compare manual sort order
                    r = Integer.compare(calendarData.getSortOrderOf((SimpleEvent) t1),
                            calendarData.getSortOrderOf((SimpleEvent) t2));
                    if (r == 0) {
                        // Last compare calendar
                        r = Integer.compare(((SimpleEvent) t1).getFkCalendar(), ((SimpleEvent) t2).getFkCalendar());
                    }
                }
                if (r == 0) {
                    // Then compare the title
                    r = t1.getDisplayTitle(calendarData).compareTo(t2.getDisplayTitle(calendarData));
                }
                return r;
            });
        }

        // From one day to the next, an all-day event that occupied slot k on the previous day and
        // appears lower down today is moved up to slot k, so the same event keeps the same row.
        // `all` holds the all-day slots of the previous day. It starts empty, so the first pair of
        // days is not realigned.
        if (widgetBanner) {
            Set<Integer> all = new HashSet<>();
            for (int i = 1; i < dayCount; i++) {
                List<CalendarItem> last = dayItems.get(i - 1);
                List<CalendarItem> current = dayItems.get(i);

                Set<Integer> allNew = new HashSet<>();

                // Only slots that exist on both days are checked. The search for a match starts
                // just below slot o2.
                for (int o2 = 0; o2 < current.size() && o2 < last.size(); o2++) {
                    if (all.contains(o2)) {
                        for (int o = o2 + 1; o < current.size(); o++) {
                            if (current.get(o) instanceof SimpleEvent) {
                                SimpleEvent newEvent = (SimpleEvent) current.get(o);
                                // Two items count as the same event when they share a positive
                                // primary key or a non-null Android id.
                                if (newEvent.getPk() > 0 && newEvent.getPk() == ((SimpleEvent) last.get(o2)).getPk() ||
                                        newEvent.get_androidId() != null && newEvent.get_androidId().equals(((SimpleEvent) last.get(o2)).get_androidId())) {
                                    if (o2 != o) {
                                        current.add(o2, current.remove(o));
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    if (current.get(o2) instanceof SimpleEvent && ((SimpleEvent) current.get(o2)).isAllday()) {
                        allNew.add(o2);
                    }
                }
                // Slots that hold an all-day event today become the slots to realign against on
                // the next day.
                all = allNew;
            }
        }

        Platform.runLater(() -> {
            // Set here on the FX thread, so loadEvents only sees a date that has actually been
            // displayed.
            lastRenderedDate = startDate;

            // Events spanning several days, by event id
            Map<Integer, EventViewEntry> eventFill = new HashMap<>();
            // The spanning events that have ended
            List<EventViewEntry> finishedEventFill = new ArrayList<>();
            // The views of the previous day, by event id
            Map<Integer, TextEventView> dayViews = new HashMap<>();
            HashMap<EventViewEntry, TextEventView> eventFillMap = new HashMap<>();

            for (int i = 0; i < dayCount; i++) {
                if(isDayVisible(cal)) {
                    days.get(i).setVisible(true);

                    List<CalendarItem> items = dayItems.get(i);
                    // The returned entries are only the spans that start on the previous day.
                    // Spans that continue are extended inside eventFill.
                    List<EventViewEntry> active = collectSpanningEvents(dayItems, eventFill, i, items);

                    // Move all the entries to done which are now done.
                    for (Iterator<Integer> it = eventFill.keySet().iterator(); it.hasNext();) {
                        EventViewEntry e = eventFill.get(it.next());
                        // rowIndex is the first day of the span and columnIndex is its length in
                        // days. Example: an event on days 0 to 2 is created at i=1 with 0 and 2,
                        // grows to 3 at i=2, and closes at i=3 because 0 + 3 <= 3. Spans still
                        // open after the last day stay in eventFill.
                        if (e.rowIndex + e.columnIndex <= i) {
                            finishedEventFill.add(e);
                            it.remove();
                        }
                    }

                    // These views should not be moved. Generate a set to signal this to the view.
                    Set<Integer> notMove = new HashSet<>();
                    for (Integer id : eventFill.keySet()) {
                        notMove.add(id);
                    }

                    for (EventViewEntry event : active) {
                        notMove.add(event.eventId);
                    }

                    // Remember the views for this date. This will be used for the spanning events for the next day.
                    Map<Integer, TextEventView> previousDayViews = dayViews;
                    HashMap<Integer, TextEventView> newDayViews = new HashMap<>();
                    dayViews = newDayViews;

                    // A new map is passed on each day, and the registrar gets the active entries
                    // and the shared eventFillMap. layoutOverlays later reads the anchor text view
                    // for each span from eventFillMap.
                    days.get(i).setEvents(cal.getTime(), items, notMove, new EventViewRegistrar(this, newDayViews, active, eventFillMap), PropertyUtils.getBooleanPropertyOrDefault("monthappendlocation", false));

                    // Hide all views that were displayed in the same day from the previous day.
                    for (EventViewEntry oldEvent : active) {
                        TextEventView previousView = previousDayViews.get(oldEvent.eventId);
                        if (previousView != null) {
                            previousView.setVisible(false);
                        }
                    }
                } else {
                    // A hidden day still gets an empty list, so items from an earlier render are
                    // cleared from it.
                    days.get(i).setVisible(false);
                    days.get(i).setEvents(cal.getTime(), new ArrayList<>(), new HashSet<>(), (e, b) -> {}, PropertyUtils.getBooleanPropertyOrDefault("monthappendlocation", false));
                }
                cal.add(Calendar.DATE, 1);
            }

            // A copy is passed because layoutOverlays appends the open spans to its list argument.
            // Copying keeps the captured list intact for later re-layouts on width changes.
            layoutOverlays(eventFill, new ArrayList<>(finishedEventFill), eventFillMap);
            // Only the latest render's data may drive re-layout on resize, so the previous
            // listener is removed first.
            if (widthListener != null) {
                widthProperty().removeListener(widthListener);
            }
            widthListener = (observable, oldValue, newValue) -> {
                layoutOverlays(eventFill, new ArrayList<>(finishedEventFill), eventFillMap);
            };
            widthProperty().addListener(widthListener);
        });
    }

    /**
     * Subclasses can override this. The default reads the "tasksdisplaymonth" preference, which
     * defaults to true.
     */
    protected boolean showsTasksInMonth() {
        return PropertyUtils.getBooleanPropertyOrDefault("tasksdisplaymonth", true);
    }

    protected List<CalendarItem> loadTasks(Date date, boolean allCalendars, boolean filterOnlyDisplayed, boolean includeEventTasks) {
        // Asks the data manager for all of the day's items, tasks included. includeEventTasks is
        // passed on.
        return calendarData.getAllEventsForDay(date, true, true, includeEventTasks);
    }

    protected List<SimpleEvent> loadSimpleEvents(Date date) {
        return calendarData.getEventsForDay(date);
    }

    private boolean isDayVisible(Calendar cal) {
        // A day is hidden only when a displayed month is set, "monthhideotherdays" is on and the
        // day's month differs. Example: a March row that ends on April 2 hides its April days when
        // the preference is on.
        return displayedMonth == null || !PropertyUtils.getBooleanPropertyOrDefault("monthhideotherdays", false) || displayedMonth.get() == cal.get(Calendar.MONTH);
    }

    /**
     * Subclasses can override this to drop items from each freshly loaded day. The default returns
     * the list unchanged.
     */
    protected List<CalendarItem> filterTasks(List<CalendarItem> list) {
        return list;
    }

    @Override
    public boolean showsDate(Date date) {
        // The shown range runs from the start date to dayCount days later, with the edge cases
        // left to DateUtils.isWithin.
        return DateUtils.isWithin(startDate.get(), calendarData.addDays(dayCount, startDate.get()), date);
    }

    /**
     * Every call first removes the previous banners and their listeners. It then makes one
     * TextEventView per finished or still-open span. Each banner starts at x = width / 7 *
     * firstDay + 4 and is width / 7 * days - 8 wide. Example: with width 700, a span starting on
     * day 2 and lasting 3 days is placed at x 204 with width 292.
     */
    private void layoutOverlays(Map<Integer, EventViewEntry> eventFill, List<EventViewEntry> finishedEventFill, Map<EventViewEntry, TextEventView> eventFillMap) {
        removeOverlays();

        boolean fadePast = PropertyUtils.getBooleanPropertyOrDefault("monthfadepastevents", false);
        boolean statusIcons = PropertyUtils.getBooleanPropertyOrDefault("monthstatusicons", true);
        Color color = DialogUtils.toColor(PropertyUtils.getColorProperty("monthcoltext", -1));
        Font font = PropertyUtils.getFontProperty("monthfont", "13:0");

        finishedEventFill.addAll(eventFill.values());

        for (EventViewEntry event : finishedEventFill) {
            SimpleEvent simpleEvent = event.event;
            TextEventView overlayView = new TextEventView(simpleEvent, calendarData, actionsManager, true, false,
                    null, null, true, color, font, "iconsdisplaymonth", PropertyUtils.getWeekIntegerPropertyOrDefault(null, "monthhours", 0),
                    false, statusIcons, false, context.bundle, isUseCalendarColorsForText(event.event.isAllday()), DescriptionStyle.getCollapsedLines(), null, context);
            overlayView.setMinWidth(getWidth() / 7d * event.columnIndex - 3 - 3 - 2);
            overlayView.setMaxWidth(overlayView.getMinWidth());
            // Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the banner's minimum height
            // follows its preferred height.
            overlayView.setMinHeight(Double.NEGATIVE_INFINITY);
            // Banners for events that ended before now are drawn at half opacity when
            // "monthfadepastevents" is on.
            if(fadePast && event.event.getEndTime().before(calendarData.getNow())) {
                overlayView.setOpacity(0.5);
            }

            // The width is directly set with setMinWidth above.
            event.overflowview = overlayView;

            ((MonthViewSubViewWithOverlay) getParent()).getChildren().add(overlayView);
            overlayNodes.add(overlayView);

            // CSS and layout are applied first so the anchor view's scene position is current
            // before it is read.
            getParent().applyCss();
            getParent().layout();

            TextEventView textView = eventFillMap.get(event);
            event.view = textView;

            // The banner's y comes from the anchor text view's scene position, converted into the
            // parent's coordinates.
            overlayView.setLayoutY(getParent().sceneToLocal(textView.localToScene(0, 0)).getY());
            layoutInArea(overlayView, getWidth() / 7d * event.rowIndex + 3 + 1, getParent().sceneToLocal(textView.localToScene(0, 0)).getY(), getWidth() / 7d * event.columnIndex - 3 - 3 - 2, 50, 0, null, false, false, HPos.LEFT, VPos.TOP, true);

            // The listener repeats the same placement when the anchor or its parent moves
            // vertically. Each registration also records a remover, so removeOverlays can detach
            // it.
            final ChangeListener<Number> numberChangeListener = (observable, oldValue, newValue) -> {
                event.overflowview.setLayoutY(getParent().sceneToLocal(textView.localToScene(0, 0)).getY());
                layoutInArea(event.overflowview, getWidth() / 7d * event.rowIndex + 3 + 1, getParent().sceneToLocal(textView.localToScene(0, 0)).getY(), getWidth() / 7d * event.columnIndex - 3 - 3 - 2, 50, 0, null, false, false, HPos.LEFT, VPos.TOP, true);
            };
            final Node eventView = event.view;
            eventView.layoutYProperty().addListener(numberChangeListener);
            overlayListenerRemovals.add(() -> eventView.layoutYProperty().removeListener(numberChangeListener));
            final Node eventViewParent = eventView.getParent();
            if (eventViewParent != null) {
                eventViewParent.layoutYProperty().addListener(numberChangeListener);
                overlayListenerRemovals.add(() -> eventViewParent.layoutYProperty().removeListener(numberChangeListener));
            }
        }
    }

    /**
     * This must run before new banners are added, or the old nodes and position listeners would
     * stay attached to the parent.
     */
    private void removeOverlays() {
        ((MonthViewSubViewWithOverlay) getParent()).getChildren().removeAll(overlayNodes);
        overlayNodes.clear();
        overlayListenerRemovals.forEach(Runnable::run);
        overlayListenerRemovals.clear();
    }

    /**
     * Today's item is compared only with the item in the same slot yesterday, which relies on the
     * realignment done in renderDays. This runs only from the second day on, and only when both
     * banner preferences are on. Both items must be SimpleEvents, today's must span days, and they
     * must match by positive key or Android id. A new entry starts on i - 1 with length 1 and is
     * bumped to 2 at once. An existing entry is bumped by one.
     */
    private List<EventViewEntry> collectSpanningEvents(List<List<CalendarItem>> allEvents, Map<Integer, EventViewEntry> eventFill, int i, List<CalendarItem> items) {
        List<EventViewEntry> active = new ArrayList<>();

        if (i > 0 && PropertyUtils.getBooleanPropertyOrDefault("monthbackgroundalldayeventsswitch", true) && PropertyUtils.getBooleanPropertyOrDefault("monthwidgetbanner", true)) {
            // Remember all active events for this day.
            int numberOfEventsLastDay = allEvents.get(i - 1).size();
            for (int x = 0; x < items.size(); x++) {
                if (numberOfEventsLastDay > x) {
                    CalendarItem lastDayItem = allEvents.get(i-1).get(x);
                    if(lastDayItem instanceof SimpleEvent && items.get(x) instanceof SimpleEvent) {
                        SimpleEvent simpleEvent = (SimpleEvent) items.get(x);
                        boolean backgroundEvent = CalendarDataManager.isSpanningDays(simpleEvent);
                        if (backgroundEvent) {
                            boolean isTheSameEvent = simpleEvent.getPk() > 0 && simpleEvent.getPk() == ((SimpleEvent) lastDayItem).getPk()
                                    || simpleEvent.get_androidId() != null && ((SimpleEvent) lastDayItem).get_androidId() != null && simpleEvent.get_androidId().equals(((SimpleEvent) lastDayItem).get_androidId());
                            if(isTheSameEvent) {
                                EventViewEntry history = eventFill.get(simpleEvent.getPk());
                                if (history == null) {
                                    history = new EventViewEntry();
                                    history.eventId = simpleEvent.getPk();
                                    history.rowIndex = i - 1;
                                    // lineCount records the slot index the span occupies.
                                    history.lineCount = x;
                                    history.columnIndex = 1;
                                    history.event = (SimpleEvent) lastDayItem;
                                    eventFill.put(simpleEvent.getPk(), history);
                                    active.add(history);
                                }
                                history.columnIndex++;

                            }
                        }
                    }
                }
            }
        }
        return active;
    }

    @Override
    public void setSelectedDayProperty(ObjectProperty<Date> selectedDayProperty) {
        // Every cell shares the same selection property.
        for (MonthViewsSubViewSingleDay day : days) {
            day.setSelectedDayProperty(selectedDayProperty);
        }
    }

}
