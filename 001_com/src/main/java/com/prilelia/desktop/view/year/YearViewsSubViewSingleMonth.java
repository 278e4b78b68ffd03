/*
 * Shows one month as a grid of day cells under a month and year header, paints each day with
 * stripes in the colours of its events, and turns clicks, double clicks and drops into calendar
 * actions. loadEvents drives the view: it stores the month start, rebuilds a blurred placeholder
 * grid when the month differs from the last one loaded, then queries the month's weeks on the
 * shared background executor and paints the results on the JavaFX thread. rebuildGrid fills
 * regionsByDate with one cell per shown day, and the painting step looks cells up there, so
 * painting must always follow a rebuild. Changes to the watched display properties or to the main
 * view's date list reach reloadData through reloadCallback.
 */
package com.prilelia.desktop.view.year;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.controller.AppUtils;
import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.DragDropContainer;
import com.prilelia.desktop.foundation.AppThrowable;
import com.prilelia.desktop.model.IdSets;
import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.network.NewEventData;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.Redrawable;
import com.prilelia.desktop.view.DateListHolder;
import com.prilelia.desktop.view.EqualSizesLayout;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.WeakListChangeListener;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.CacheHint;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.effect.GaussianBlur;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;

import org.jetbrains.annotations.NotNull;

/**
 * Subclasses can change the header, the day cells, the highlighting of displayed days and the
 * click action by overriding the protected hooks.
 */
public class YearViewsSubViewSingleMonth extends VBox {

    /**
     * One callback instance is kept, so the object registered for property changes is the same one
     * the date-list listener calls.
     */
    private Redrawable reloadCallback = this::reloadData;

    /**
     * The app config, including objects.
     */
    final LayoutContext modularConfig;

    /**
     * Month label.
     */
    private Label monthLabel;

    /**
     * Year label.
     */
    protected Label yearLabel;

    /**
     * Pane for all days.
     */
    protected final Pane daysPane;

    /**
     * The calendar.
     */
    protected CalendarDataManager calendarData;

    /**
     * Manager for calendar actions.
     */
    private CalendarActionsManager actionsManager;

    /**
     * First date of month.
     */
    private Date startDate;

    /**
     * Regions by date.
     */
    private Map<Date, Region> regionsByDate = new HashMap<>();

    /**
     * Property of the date.
     */
    private ObjectProperty<Date> startDateProperty;

    /**
     * Cached copy of the displayed dates.
     */
    private List<Date> cachedDates;

    /**
     * Change listener that redraws this view when the displayed dates change.
     */
    private final ListChangeListener<Date> changeListener = (c) -> {
        // A null cache means nothing has been drawn yet, so the first change always redraws; after
        // that, a redraw happens only when the list's elements really differ from the cached copy.
        if (cachedDates == null || !AppUtils.sameElements(cachedDates, actionsManager.getMainView().dates)) {
            DateListHolder mainView = actionsManager.getMainView();
            // The list is copied so that later changes to the main view's list do not silently
            // alter the cache used for comparison.
            this.cachedDates = new ArrayList<>(mainView.dates);
            reloadCallback.redraw();
        }
    };

    /**
     * The date that had last been loaded. If null, it hasn't been loaded yet.
     */
    private Date lastLoadedDate;

    /**
     * Date that will be loaded shortly.
     */
    private Date pendingDate;

    /**
     * Constructor.
     *
     * @param modularConfig Config.
     */
    public YearViewsSubViewSingleMonth(LayoutContext modularConfig) {
        this.modularConfig = modularConfig;
        this.calendarData = modularConfig.database;
        this.actionsManager = modularConfig.actions;

        // Caching with a speed hint lets the node be drawn from a bitmap while it moves, for
        // example during paging.
        this.setCache(true);
        this.setCacheHint(CacheHint.SPEED);

        // A minimum height of zero lets the parent layout shrink the month below its content
        // height; the clip set up below hides the overflow.
        this.setMinHeight(0);

        getStyleClass().add("year-view-month");

        setPadding(new Insets(10, 10, 10, 10));

        getChildren().add(createHeader());

        daysPane = new AnchorPane();
        daysPane.setMinHeight(150);
        getChildren().add(daysPane);

        // startDate is still null here, so this only empties daysPane and regionsByDate; the grid
        // gets its cells on the first loadEvents.
        rebuildGrid();

        Rectangle rectangle = new Rectangle();
        setClip(rectangle);
        // The clip follows the layout bounds so blurred or striped children never draw outside the
        // month's area.
        layoutBoundsProperty().addListener((ChangeListener<Bounds>) (observableValue, bounds, bounds2) -> {
            rectangle.setWidth(bounds2.getWidth());
            rectangle.setHeight(bounds2.getHeight());
        });

        /*
         * Handle dropping.
         */
        setOnDragDropped(dragEvent -> {
            // Drops use startDate, the month's start, as the target day rather than the cell under
            // the pointer.
            try {
                Calendar dateStart = calendarData.getCalendar();
                dateStart.setTime(startDate);
                Dragboard dragboard = dragEvent.getDragboard();
                Set<DataFormat> contentTypes = dragboard.getContentTypes();
                if (contentTypes.contains(DragDropContainer.prileliaDataFormat)) {
                    /*
                     * Event.
                     */
                    if (DragDropContainer.dragCallback != null) {
                        // The pending drag callback is told the drag has finished and then
                        // cleared, so it runs once.
                        DragDropContainer.dragCallback.dragFinished();
                        DragDropContainer.dragCallback = null;
                    }

                    Calendar c2 = calendarData.getCalendar();
                    c2.setTime(DragDropContainer.draggedEvent.getStartTime());
                    // Only year, month and day are replaced, so the event keeps its time of day:
                    // an event starting at 14:30 on 10 March, dropped on a month starting 1 April,
                    // moves to 1 April at 14:30.
                    c2.set(dateStart.get(Calendar.YEAR), dateStart.get(Calendar.MONTH), dateStart.get(Calendar.DATE));

                    calendarData.rescheduleEvent(DragDropContainer.draggedEvent, c2.getTime(), false, false, null);
                } else {
                    /*
                     * New event.
                     */
                    Event event = new Event();
                    // A new event starts at the month start, lasts 60 minutes and goes into the
                    // default edit calendar.
                    event.setStartTime(dateStart.getTime());
                    event.setEndTime(calendarData.addMinutes(dateStart.getTime(), 60));
                    event.setFkCalendar(calendarData.getDefaultEditCalendar().getPk());
                    // Plain text is used as the title; otherwise the absolute path of the first
                    // dropped file is used; with neither format, no title is set.
                    if (contentTypes.contains(DataFormat.PLAIN_TEXT)) {
                        event.setTitle((String) dragEvent.getDragboard().getContent(DataFormat.PLAIN_TEXT));
                    } else if (contentTypes.contains(DataFormat.FILES)) {
                        event.setTitle(
                                ((List<File>) dragEvent.getDragboard().getContent(DataFormat.FILES)).get(0).getAbsolutePath());
                    }
                    calendarData.saveEvent(event);
                }

                // The redraw runs after either branch so the moved or new event shows in every
                // view.
                actionsManager.redraw();
            } catch (AppThrowable appThrowable) {
                appThrowable.printStackTrace();
            }
            // The event is consumed even when saving fails, so the drop is not passed on to parent
            // nodes.
            dragEvent.consume();
        });

        // Changing any of these property keys reloads this month.
        PropertyUtils.registerRedrawableForKeys(reloadCallback, "yearviewweeknr", "isoweek", "yearviewshowcalendars",
                "yearviewtimedevents", "yearviewweekdayname", "yearviewhideothermonth");

        /*
         * Link value of selected dates to the list of labels.
         */
        DateListHolder mainView = modularConfig.actions.getMainView();
        // The weak wrapper stops the main view's list from keeping this view alive; the
        // changeListener field holds the strong reference, so the listener lives exactly as long
        // as the view.
        mainView.dates.addListener(new WeakListChangeListener<>(changeListener));
    }

    /**
     * Creates the header.
     * @return Created node.
     */
    protected Region createHeader() {
        HBox result = new HBox();

        monthLabel = new Label();
        monthLabel.getStyleClass().add("yearheader");
        monthLabel.getStyleClass().add("month");
        result.getChildren().add(monthLabel);

        yearLabel = new Label();
        yearLabel.getStyleClass().add("yearheader");
        yearLabel.getStyleClass().add("year");
        result.getChildren().add(yearLabel);

        result.setAlignment(Pos.CENTER);
        // An unbounded maximum width lets the header stretch across the VBox so centring uses the
        // full month width.
        result.setMaxWidth(Double.MAX_VALUE);
        return result;
    }

    /**
     * Rebuilds the grid within this view.
     */
    private void rebuildGrid() {
        // Old cells and their map entries are dropped together, so painting can never reach a cell
        // of a previously shown month.
        daysPane.getChildren().clear();

        regionsByDate.clear();

        if (startDate != null) {
            // The trailing space in the pattern separates the month name from the year label
            // beside it.
            monthLabel.setText(calendarData.createDateFormat("MMMM ", new ConvertTranslations()).format(startDate));
            yearLabel.setText(calendarData.createDateFormat("yyyy", new ConvertTranslations()).format(startDate));

            EqualSizesLayout daysLayout = new EqualSizesLayout(Orientation.VERTICAL);
            daysPane.getChildren().add(daysLayout);
            AnchorPane.setLeftAnchor(daysLayout, 0d);
            AnchorPane.setTopAnchor(daysLayout, 0d);
            AnchorPane.setRightAnchor(daysLayout, 0d);
            AnchorPane.setBottomAnchor(daysLayout, 0d);

            Calendar dateStart = calendarData.getCalendar();
            dateStart.setTime(startDate);
            int startMonth = dateStart.get(Calendar.MONTH);
            int startYear = dateStart.get(Calendar.YEAR);
            // startMonth and startYear are read before dateStart moves back to the start of its
            // week, so the grid begins with the leading days of the previous month.
            dateStart.setTime(calendarData.getWeekStart(startDate));

            boolean isoweek = PropertyUtils.getBooleanPropertyOrDefault("yearviewweeknr", true);
            boolean isoname = PropertyUtils.getBooleanPropertyOrDefault("yearviewweekdayname", false);
            boolean hideOtherMonth = PropertyUtils.getBooleanPropertyOrDefault("yearviewhideothermonth", false);

            /*
             * Day names.
             */
            if (isoname) {
                EqualSizesLayout weekLayout = new EqualSizesLayout(Orientation.HORIZONTAL);
                daysLayout.getChildren().add(weekLayout);

                if (isoweek) {
                    // An empty first cell keeps the day-name row aligned with the week-number
                    // column below it.
                    weekLayout.getChildren().add(createCenteredDayLabel(""));
                }

                try {
                    SimpleDateFormat format = new SimpleDateFormat("E");
                    // A clone is stepped so dateStart still points at the week start when the week
                    // rows are built.
                    Calendar c = (Calendar) dateStart.clone();
                    for (int j = 0; j < 7; j++) {
                        // Each name is cut to its first letter, in the default locale of
                        // SimpleDateFormat.
                        weekLayout.getChildren().add(createCenteredDayLabel(format.format(c.getTime()).substring(0, 1)));
                        c.add(Calendar.DATE, 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            /*
             * Today highlighter.
             */
            Calendar today = calendarData.getLocalCalendar();

            calendarData.createCalendarAt(startDateProperty.get());

            DateListHolder mainView = modularConfig.actions.getMainView();
            ObservableList<Date> dates = mainView.dates;

            /*
             * Weeks.
             */
            weekLoop:
            for (int i = 0; i < 6; i++) {
                EqualSizesLayout weekLayout = new EqualSizesLayout(Orientation.HORIZONTAL);
                daysLayout.getChildren().add(weekLayout);

                if (isoweek) {
                    Label week = new Label(String.valueOf(dateStart.get(Calendar.WEEK_OF_YEAR)));
                    week.setFont(Font.font(9));
                    week.setMaxHeight(Double.MAX_VALUE);
                    week.setMaxWidth(Double.MAX_VALUE);
                    week.setAlignment(Pos.CENTER);
                    weekLayout.getChildren().add(week);
                }

                Calendar nextWeek = (Calendar) dateStart.clone();
                nextWeek.add(Calendar.DATE, 7);
                // The week gets the current-week style when today lies in the range from its first
                // day up to, but not including, the first day of the next week.
                if (!dateStart.after(today) && nextWeek.after(today)) {
                    weekLayout.getStyleClass().add("currentweek");
                }

                /*
                 * Days.
                 */
                for (int j = 0; j < 7; j++) {
                    boolean otherMonth = dateStart.get(Calendar.MONTH) != startMonth;
                    String text = String.valueOf(dateStart.get(Calendar.DATE));
                    // Hidden days of other months get a bare label with no map entry, so they
                    // receive no highlight, click handler, tooltip or event stripes.
                    if (otherMonth && hideOtherMonth) {
                        text = "";
                        weekLayout.getChildren().add(new Label(text));
                    } else {
                        Region region = createCenteredDayLabel(text);
                        // The key is the cell's own Date, so later lookups must use a Date with
                        // exactly the same time value to find this cell.
                        regionsByDate.put(dateStart.getTime(), region);

                        weekLayout.getChildren().add(region);

                        if (isHighlightCalendarViewDays() && dates.contains(dateStart.getTime())) {
                            // The style class tells which neighbouring days are displayed too.
                            boolean top = i > 0 && dates.contains(calendarData.addDays(-7, dateStart.getTime()));
                            boolean left = j > 0 && dates.contains(calendarData.addDays(-1, dateStart.getTime()));
                            boolean right = j < 6 && dates.contains(calendarData.addDays(1, dateStart.getTime()));
                            boolean bottom = i < 6 && dates.contains(calendarData.addDays(7, dateStart.getTime()));
                            // For a displayed day whose neighbours above and to the right are
                            // displayed but not those to the left or below, the class is
                            // "displayedweekTNRN".
                            region.getStyleClass().add("displayedweek" + (top ? "T" : "N") + (left ? "L" : "N")
                                    + (right ? "R" : "N") + (bottom ? "B" : "N"));
                        }

                        /*
                         * Event for double clicking.
                         */
                        Date date = dateStart.getTime();
                        // In JavaFX the first press of a double click arrives with a click count
                        // of 1, so a double click first runs onDayClicked and then opens the
                        // new-event action for the day.
                        region.setOnMousePressed((mouseEvent) -> {
                            if (mouseEvent.getClickCount() == 2) {
                                NewEventData newEvent = new NewEventData();
                                newEvent.startDate = date;
                                actionsManager.createEvent(null, newEvent);
                            } else {
                                onDayClicked(date);
                            }
                        });

                        /*
                         * Tooltip.
                         */
                        Date date1 = dateStart.getTime();
                        // The tooltip builds its agenda content only when it is first shown, so
                        // creating one per day stays cheap.
                        YearPopupTooltip tooltip = new YearPopupTooltip(this, date1);
                        // Only Control cells can carry a tooltip; if an overridden
                        // createCenteredDayLabel returns another kind of Region, it gets none.
                        if (region instanceof Control) {
                            ((Control) region).setTooltip(tooltip);
                        }
                    }

                    dateStart.add(Calendar.DATE, 1);
                }

                // The loop stops once the next week starts in a later month or year. In April it
                // stops when the next week starts in May. In December the month number falls back
                // to January, so the year test ends the loop. For January, weeks that begin in the
                // previous December are not stopped, because both tests compare against later
                // values only.
                if (dateStart.get(Calendar.MONTH) > startMonth || dateStart.get(Calendar.YEAR) > startYear) {
                    break weekLoop;
                }
            }
        }
    }

    /**
     * Show if cells in calendar view are highlighted.
     * @return Whether cells in calendar view are highlighted.
     */
    protected boolean isHighlightCalendarViewDays() {
        // Subclasses return false to skip the displayed-day style classes.
        return true;
    }

    /**
     * Creates a centered day label.
     * @param text Text to use.
     * @return Created node.
     */
    @NotNull
    protected Region createCenteredDayLabel(String text) {
        Label label = new Label(text);
        label.setMaxWidth(Double.MAX_VALUE);
        label.setMaxHeight(Double.MAX_VALUE);
        label.setAlignment(Pos.CENTER);
        return label;
    }

    /**
     * Method that is called when a day is clicked. By default switches to a month view with the day's month selected.
     *
     * @param date Selected date.
     */
    protected void onDayClicked(Date date) {
        // The date is selected before the switch, so the month view opens with this day selected.
        actionsManager.selectedDateProperty().setValue(date);
        actionsManager.switchView(date, CalendarActionsManager.ViewType.MONTH);
    }

    /**
     * Sets the actions manager.
     */
    public void setCalendarActionsManager(CalendarActionsManager actionsManager) {
        // changeListener also calls this manager, so replacing it changes where the main view's
        // dates are read from.
        this.actionsManager = actionsManager;
    }

    /**
     * Loads the events for the current month.
     *
     * @param m         The calendar manager.
     * @param startDate The start date.
     */
    public void loadEvents(CalendarDataManager m, final Date startDate) {
        // startDate is set first so any queued background task can tell that a newer month has
        // been requested since it was submitted.
        this.startDate = startDate;

        // A blurred grid for the new month shows at once while its events load; the same month
        // that is already loaded is not rebuilt.
        if (lastLoadedDate == null || !lastLoadedDate.equals(startDate)) {
            daysPane.setEffect(new GaussianBlur(5));
            rebuildGrid();
        }

        // pendingDate prevents a second query for the same month while one is still queued.
        if (pendingDate == null || !pendingDate.equals(startDate)) {
            pendingDate = startDate;
            final CalendarDataManager m1 = m;
            CalendarDataManager.backgroundExecutor.submit(() -> {
                // A task submitted for an older month ends here without querying once a newer
                // month has been set.
                if (!this.startDate.equals(startDate)) {
                    return;
                }
                pendingDate = null;

                Calendar start = m1.getCalendar();
                start.setTime(m1.getWeekStart(this.startDate));
                Calendar end = m1.getCalendar();
                end.setTime(this.startDate);
                end.add(Calendar.MONTH, 1);
                // The end is moved from the first of the next month to the next day on which a
                // week starts; with Monday-first weeks and April starting on Monday 1 April, the
                // end is Monday 6 May.
                while (end.get(Calendar.DAY_OF_WEEK) != m1.getFirstDayOfWeekSetting()) {
                    end.add(Calendar.DATE, 1);
                }

                // Only calendars chosen for the year view are queried, and timed events are
                // included only when "yearviewtimedevents" is set.
                List<IdSets> occurrencesByDay = m1.getOccurrencesByDay(start, end, PropertyUtils.getVisibleYearViewCalendarIds(m1), true,
                        PropertyUtils.getBooleanPropertyOrDefault("yearviewtimedevents", false));

                // Grid and colour changes run on the JavaFX thread, since the query ran on a
                // background thread.
                Platform.runLater(() -> {
                    lastLoadedDate = startDate;
                    daysPane.setEffect(null);
                    // Rebuilding here refills regionsByDate with fresh cells and drops old
                    // backgrounds before the new stripes are painted.
                    rebuildGrid();

                    boolean isoweek = PropertyUtils.getBooleanPropertyOrDefault("yearviewweeknr", true);
                    boolean isoname = PropertyUtils.getBooleanPropertyOrDefault("yearviewweekdayname", false);

                    // Example: 35 day entries with week numbers shown and no day-name row give 5 +
                    // 1 = 6 rows, so a 150-pixel pane gives a day height of 25.
                    int rowsInTable = occurrencesByDay.size() / 7 + (isoweek ? 1 : 0) + (isoname ? 1 : 0);
                    int dayHeight = (int) (daysPane.getHeight() / rowsInTable);
                    for (IdSets d : occurrencesByDay) {
                        int occ = d.expandedIds.size();
                        // start moves one day per entry, so the n-th entry is matched with the
                        // n-th day counted from the week start.
                        Region region = regionsByDate.get(start.getTime());
                        if (region != null) {
                            if (occ > 0) {
                                int y = 0;
                                BackgroundFill[] b = new BackgroundFill[occ];
                                int i = 0;
                                // Fills are painted in order, each one covering the earlier ones
                                // from its top inset downward, so colour n shows from n times ii
                                // and only the last reaches the bottom; with a day height of 25
                                // and three colours, ii is 8 and the colours start at 0, 8 and 16.
                                int ii = dayHeight / occ;
                                for (Integer color : d.expandedIds) {
                                    b[i] = new BackgroundFill(DialogUtils.toColor(color), null,
                                            new Insets(y, 0, i == occ - 1 ? 0 : ii, 0));
                                    y += ii;
                                    i++;
                                }
                                region.setBackground(new Background(b));
                            }

                            // Today gets a 2-pixel red border with rounded corners; every other
                            // day loses the "today-year" style class.
                            if (m1.isToday(start.getTime())) {
                                // Draw a red border around today.
                                region.setBorder(new Border(
                                        new BorderStroke(Color.RED, BorderStrokeStyle.SOLID, new CornerRadii(3), new BorderWidths(2))));
                            } else {
                                if (region != null && region.getStyleClass() != null) {
                                    region.getStyleClass().remove("today-year");
                                }
                            }
                        }

                        // The day advances even when no cell was found, such as for a hidden
                        // other-month day, so later entries stay matched to their days.
                        start.add(Calendar.DATE, 1);
                    }
                });
            });
        }

    }

    /**
     * Getter.
     * @return Start date.
     */
    public Date getStartDate() {
        return startDate;
    }

    /**
     * Setter.
     * @param startDate    Start date.
     * @param selectedTile Selection property.
     */
    public void setStartDate(Date startDate, ObjectProperty<Date> selectedTile) {
        // The property is kept for rebuildGrid, which reads it.
        this.startDateProperty = selectedTile;
        /*
         * Only reload if the date has significantly changed.
         */
        if (lastLoadedDate == null || !startDate.equals(lastLoadedDate)) {
            loadEvents(calendarData, startDate);
        }
    }

    /**
     * Reloads data.
     */
    public void reloadData() {
        // A view outside any scene skips the query.
        if (getScene() != null) {
            loadEvents(calendarData, this.startDate);
        }
    }

}
