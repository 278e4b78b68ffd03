/*
 * Lays out one day column of a calendar day view as a JavaFX pane. setEvents turns the non-all-day
 * events into DayViewSingleEvent children with drag and resize handlers. layoutChildren then sorts
 * those children, maps their times to y pixels through getYForTime, packs overlapping events into
 * side-by-side columns in layoutEvents and positionColumns, and places them. getYForTime and
 * getMinutesForY convert between time and pixels using the shared hourHeight property and the
 * hourRange start hour, and drops and double clicks use them to turn a pointer position into a
 * date. setCalendarData and setDate must be called before layout does anything, and setEvents must
 * run before drops or double clicks, since those paths read calendarData, dateProperty,
 * actionsManager and modularLayout; drag state is shared through static fields of
 * DragDropContainer and TaskDragData.
 */
package com.prilelia.desktop.view.day;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.foundation.DateUtils;
import com.prilelia.desktop.foundation.DefaultDragPreview;
import com.prilelia.desktop.foundation.Dimensions;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.DragDropContainer;
import com.prilelia.desktop.foundation.OptionSelectionListener;
import com.prilelia.desktop.foundation.TaskDragData;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.EditingEvent;
import com.prilelia.desktop.model.EventDisplayHelper;
import com.prilelia.desktop.model.db.Reminder;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.network.NewEventData;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.CalendarEventStore;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.Redrawable;
import com.prilelia.desktop.persistency.ReminderRegistry;
import com.prilelia.desktop.view.EqualSizesLayout;
import com.prilelia.desktop.view.RegionResizeHandle;
import com.prilelia.desktop.view.TaskView2;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.awt.Rectangle;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.text.TextAlignment;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

import unnamed.PrileLiaHelper;

/**
 * The DayView layout.
 */
public class DayViewLayout extends Pane implements TimeToYMapper {
    
    /**
     * Smallest height in pixels an event gets in layoutEvents; at the default 60 pixels per hour a
     * 10-minute event maps to 10 pixels and is stretched to 20.
     */
    public static final int MINIMUM_HEIGHT = 20;
    
    /**
     * Supplies startHour and endHour; y = 0 corresponds to startHour on the shown day, and the
     * hour height listener sizes the pane from the difference of the two.
     */
    private DayViewHourRange hourRange;
    
    /**
     * Shared date property; the shown day is its value plus dayOffset days. It stays null until
     * setDate is called, which keeps layoutChildren a no-op.
     */
    private ObjectProperty<Date> dateProperty;
    
    /**
     * Days added to the bound date to get the day this column shows.
     */
    private int dayOffset;
    
    /**
     * Source of Calendar instances, the current time, calendar lookups and the selection; must be
     * set through setCalendarData before layout, drops or clicks.
     */
    CalendarDataManager calendarData;
    
    /**
     * Set by setEvents together with modularLayout and used by drops and timeline double clicks.
     */
    private CalendarActionsManager actionsManager;

    private LayoutContext modularLayout;

    /**
     * Pixels kept free at the right edge: subtracted from the available width in layoutEvents and
     * from the width given to a dropped event view.
     */
    private int paddingRight;
    
    /**
     * Pixels per hour, 60 by default; every time-to-pixel conversion divides it by 60 to get
     * pixels per minute.
     */
    DoubleProperty hourHeight = new SimpleDoubleProperty(60);

    /**
     * Current-time indicator, rebuilt on each layout of today's column; it is non-null after the
     * first draw, which is how layoutChildren knows the minute timer already exists.
     */
    Line redLine;
    
    /**
     * Kept between layouts so the next pass can remove the old line before adding a new one.
     */
    private Line sunriseLine;

    private Line sunsetLine;

    private Pane dragDropParent;

    /**
     * Column groups of the last fixed-column layout, one per calendar, with columnCount holding
     * the calendar key; with fixedColStart and fixedColSpan, buildEventAt uses it to map a click x
     * to a calendar.
     */
    private List<EventColumnGroup> fixedColumns;

    private int fixedColStart;

    private int fixedColSpan;

    /**
     * Shows the calendar names above the fixed columns; its visibility follows dayfixedcols.
     */
    private AnchorPane fixedColHeaderPane;

    /**
     * Optional timeline beside the column; its width offsets the fixed-column header and its
     * double clicks create events.
     */
    private TimelineView timelineView;

    /**
     * Runs when the dayfixedcols property changes: shows the header pane only in fixed-column mode
     * and requests a new layout so the columns are rebuilt.
     */
    private final Redrawable fixedColsListener = () -> {
        DialogUtils.setNodeVisible(fixedColHeaderPane, PropertyUtils.getBooleanPropertyOrDefault("dayfixedcols", false));
        requestLayout();
    };

    /**
     * When set and true, positionColumns stacks columns with a 20-pixel shift instead of splitting
     * the width.
     */
    private BooleanProperty overlapEvents;
    
    public DayViewLayout() {
        // The hour range reads the same hourHeight property object that the field initializer
        // assigned.
        hourRange = new DayViewHourRange(this, hourHeight);

        // setup drag & drop
        setOnDragDropped(event -> {
            Logger.getGlobal().info("onDragDropped TransferMode: " + event.getTransferMode());

            // Snap interval in minutes for drops, 1 by default.
            int minuteInterval = EventDisplayHelper.getReminderMinutes("minuteintervaldragdrop", 1);
            if (DragDropContainer.preview != null) {
                DragDropContainer.preview.getPreviewSize().getHeight();
            }

            // calculate minutes
            Calendar day = calendarData.getCalendar();
            // Minutes are measured from the bound date, but the result is added to the offset day
            // below, so the time of day carries over to the day this column shows.
            day.setTime(dateProperty.get());
            // Half the snap interval, converted to pixels, is added before mapping so the later
            // round-down lands on the nearest slot; minuteInterval / 2 is integer division, so an
            // interval of 15 at 60 pixels per hour adds 7 pixels.
            long minutes = getMinutesForY(day, DialogUtils.toYAxisValue(event.getY() + minuteInterval / 2 / 60.0 /*one hour*/ * hourHeight.get()));

            // build new date for the dropped time
            long dayOfDrop = calendarData.addDays(dayOffset, dateProperty.get()).getTime();
            // Rounds minutes down to a multiple of the interval before converting to milliseconds;
            // with an interval of 15, 517 minutes become 510, i.e. 08:30 after the day's start.
            Date date = new Date(dayOfDrop + minutes / minuteInterval * minuteInterval * 60L /*seconds*/ * 1000L /*millis*/);

            // Only a DefaultDragPreview marks a drag of an existing event view; every other drop
            // ends in one of the task or create branches below.
            boolean isMoveOperation = DragDropContainer.preview instanceof DefaultDragPreview;

            // an event of a day view is moved
            if (isMoveOperation) {
                DragDropContainer.draggedNode.setLayoutX(0);
                Calendar from = calendarData.getCalendar();
                from.setTime(dateProperty.get());
                // The view is detached from its old parent, given the y of the drop time relative
                // to the bound date, and then added here, so it shows in this column at the
                // snapped time while the preview completes the move.
                if (DragDropContainer.draggedNode.getParent() != null) {
                    ((Pane) DragDropContainer.draggedNode.getParent()).getChildren().remove(DragDropContainer.draggedNode);
                }
                DragDropContainer.draggedNode.setLayoutY(getYForTime(from, date));

                if (DragDropContainer.draggedNode.getParent() == null) {
                    getChildren().add(DragDropContainer.draggedNode);
                }

                // The dropped view is sized to the pane width minus the right padding until the
                // next layout places it.
                DragDropContainer.draggedNode.setMinWidth(getWidth() - paddingRight);
                DragDropContainer.draggedNode.setPrefWidth(getWidth() - paddingRight);

                ((DefaultDragPreview) DragDropContainer.preview).handleDragDropped(event, date, calendarData, this, new WeakReference<Pane>(dragDropParent), new WeakReference<Pane>(this), actionsManager, modularLayout.bundle, new DragMinutesProvider(this));
            } else
            // a dragged task is dropped on the date
            if (TaskDragData.draggedTask != null) {
                // The static dragged task is cleared after the move so a later drop does not move
                // it again.
                DialogUtils.moveTaskToDate(date, TaskDragData.draggedTask, calendarData, actionsManager);
                TaskDragData.draggedTask = null;
            } else
            // a task view is dropped on the date
            if (event.getGestureSource() instanceof TaskView2) {
                // A drag that started on a task view moves that view's task to the drop date.
                DialogUtils.moveTaskToDate(date, ((TaskView2) event.getGestureSource()).getTask(), calendarData, actionsManager);
            } else {
                // other drops are passed on to the actions manager
                actionsManager.createEvent(DragDropContainer.preview, new NewEventData().setStartDate(date).setKeepTimes(true));
            }
            // Consumed so parent nodes do not handle the drop again.
            event.consume();
        });
        
        // recalculate preferred height and update canvas when hour height has changed
        hourHeightProperty().addListener((value, oldValue, newValue) -> {
            // Preferred height covers only the visible hours, e.g. 60 pixels times the 18 hours
            // from 6 to 24 gives 1080; the new height is also stored under dayhourheight.
            setPrefHeight(newValue.intValue() * (hourRange.endHour - hourRange.startHour));
            requestLayout();
            
            PropertyUtils.setIntegerProperty("dayhourheight", newValue.intValue());
        });

        // Keeps the header pane in step with the dayfixedcols setting.
        PropertyUtils.registerRedrawableForKeys(fixedColsListener, "dayfixedcols");

        requestLayout();
        
    }

    public void setDragDropParent(Pane dragDropParent) {
        this.dragDropParent = dragDropParent;
        
    }

    /**
     * Replaces this column's children with one view per non-all-day event and installs the drag,
     * resize and double-click handlers. The manager and layout context are kept for drops and
     * timeline clicks, and a null list leaves the column empty. The child list is swapped later on
     * the FX thread, so the views are not present yet when this returns.
     */
    public void setEvents(final List<SimpleEvent> events, final CalendarActionsManager manager, final LayoutContext layoutContext) {
        this.actionsManager = manager;
        this.modularLayout = layoutContext;
        final List<DayViewSingleEvent> eventViews = new ArrayList<DayViewSingleEvent>();
        final List<DayViewSingleEvent> editableEventViews = new ArrayList<DayViewSingleEvent>();

        if (events != null) {
            for (SimpleEvent event : events) {
                // All-day events are skipped and get no view in this column.
                if (!event.isAllday()) {
                    final DayViewSingleEvent eventView = new DayViewSingleEvent(manager, this.calendarData, layoutContext.bundle, layoutContext);
                    eventView.setEvent(event);
                    
                    // Starts a drag of this view: builds the drag image, fills the dragboard,
                    // records the drag in DragDropContainer's static fields and swaps the drag
                    // detection for a resize handle.
                    final EventHandler<MouseEvent> startDragHandler = givenEvent -> {
                        Dragboard dragboard = eventView.startDragAndDrop(TransferMode.ANY);
                        // snapshot the event view as drag image
                        Image image = PrileLiaHelper.snapshotRegionWidth(eventView, 0, eventView.getWidth());

                        final CalendarDataManager dataManager = calendarData;
                        // if multiple events are selected, show a number overlay
                        if (dataManager.selectedEvents.size() > 1) {
                            Canvas canvas = new Canvas(image.getWidth(), image.getHeight());
                            GraphicsContext graphicsContext2D = canvas.getGraphicsContext2D();
                            graphicsContext2D.drawImage(image, 0, 0);

                            graphicsContext2D.setStroke(Color.BLACK);
                            graphicsContext2D.setFill(Color.LIGHTGRAY);

                            // Top-left corner of the badge: centered in the image, then moved 5
                            // pixels up and left.
                            Point2D upperLeft = new Point2D((image.getWidth() - 50) / 2 - 5, (image.getHeight() - 20) / 2 - 5);
                            graphicsContext2D.fillRoundRect(upperLeft.getX(), upperLeft.getY(), 50 /* width */, 20 /* height */, 5 /* radius */, 5);
                            graphicsContext2D.strokeRoundRect(upperLeft.getX(), upperLeft.getY(), 50 /* width */, 20 /* height */, 5 /* radius */, 5);

                            graphicsContext2D.setTextBaseline(VPos.CENTER);
                            graphicsContext2D.setTextAlign(TextAlignment.CENTER);
                            graphicsContext2D.strokeText("+" + (dataManager.selectedEvents.size() - 1), upperLeft.getX() + 25, upperLeft.getY() + 10);
                            SnapshotParameters snapshotParameters = new SnapshotParameters();
                            snapshotParameters.setFill(Color.TRANSPARENT);
                            // The transparent fill leaves the pixels the canvas does not draw
                            // transparent in the final image.
                            image = canvas.snapshot(snapshotParameters, null);
                        }
                        dragboard.setDragView(image);
                        ClipboardContent content = new ClipboardContent();
                        // defaultString turns a null title into an empty string for both the
                        // plain-text and the app-specific format.
                        content.putString(StringUtils.defaultString(eventView.getEvent().getTitle()));
                        content.put(DragDropContainer.prileliaDataFormat, StringUtils.defaultString(eventView.getEvent().getTitle()));
                        dragboard.setContent(content);

                        DragDropContainer.draggedEvent = eventView.getEvent();
                        // Callback that clears this view's dragging flag when the drag completes.
                        DragDropContainer.dragCallback = () -> eventView.setDragging(false);

                        // consume event to prevent layout from dragging
                        givenEvent.consume();
                        
                        // Parent, child index, original position and preview are recorded only
                        // when this view is not already the dragged node, so a repeated detection
                        // keeps the first values.
                        if (DragDropContainer.draggedNode != eventView) {
                            DragDropContainer.draggedNode = eventView;
                            DragDropContainer.targetPane = (Pane) eventView.getParent();
                            DragDropContainer.insertIndex = ((Pane) eventView.getParent()).getChildren().indexOf(eventView);

                            // remember the original node position
                            DragDropContainer.dragOffset = new Point2D(eventView.getLayoutX(), eventView.getLayoutY());
                            
                            DragDropContainer.preview = eventView.getEvent().createDragDropContainer();
                        }
                      
                        eventView.setDragging(true);
                        // prevent dragging again while dragging
                        EventHandler<? super MouseEvent> onDragDetected = eventView.getOnDragDetected();
                        // The handler is removed so a second drag cannot start while this one
                        // runs, and it is passed on to the resize handle below.
                        eventView.setOnDragDetected(null);

                        Region region = DragDropContainer.draggedNode;

                        // Pins the minimum height to the current height so the view keeps its size
                        // while dragged.
                        region.setMinHeight(region.getHeight());

                        // install the resize handle with the previous drag handler
                        RegionResizeHandle.install(eventView, onDragDetected, (float) (hourHeight.get() / 2), (float) (hourHeight.get() / 2));
                    };
                    
                    // set drag & drop to start the drag from the single event
                    if (event instanceof EditingEvent) {
                        // The event being edited is both resizable and draggable: the handle
                        // receives the drag handler and gets both size arguments set to half the
                        // hour height.
                        RegionResizeHandle regionResizeHandle = RegionResizeHandle.install(eventView, startDragHandler, (float) (hourHeight.get() / 2), (float) (hourHeight.get() / 2));
                        
                        // The handle's listener is a DurationSnapListener built from this layout,
                        // the view and the event.
                        regionResizeHandle.listener = new DurationSnapListener(this, eventView, event);
                    } else if (calendarData.isEventWritable(event)
                            && event.isDraggable()
                            && PropertyUtils.getBooleanPropertyOrDefault("dragdrop", true)) {

                        // Other events are draggable only when their calendar is writable, the
                        // event allows it and the dragdrop setting, true by default, is on.
                        eventView.setOnDragDetected(startDragHandler);
                    }

                    // make sure to add editable (current event) to the top
                    if (event instanceof EditingEvent) {
                        // Edited views go to a separate list that is appended last, so they end up
                        // last in the child list and are drawn above the others.
                        editableEventViews .add(eventView);

                    } else {
                        eventViews.add(eventView);
                    }
                }
            }
        }
        
        eventViews.addAll(editableEventViews);
        // The child list is replaced on the FX application thread.
        Platform.runLater(() -> getChildren().setAll(eventViews));
        
        // setup double click listener (if the user is not double clicking an event)
        setOnMouseClicked(event -> {
            // Reacts only to primary-button double clicks on empty space; a hit on an event view
            // is left to that view.
            if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2
                    && !(Utils.findChildAt(DayViewLayout.this, event.getX(), event.getY()) instanceof DayViewSingleEvent)) {

                // With tasksswitchneweventtask on, an option dialog offers a new event (index 0)
                // or the task list for the bound date (index 1).
                if (PropertyUtils.getBooleanPropertyOrDefault("tasksswitchneweventtask", false)) {
                    DialogUtils.showOptionDialog((OptionSelectionListener) indexSelected -> {
                        switch (indexSelected) {
                            case 0:
                                createNewEvent(manager, event);
                                break;
                            case 1:
                                manager.setTaskListDate(null, dateProperty.get());
                        }
                    }, layoutContext.bundle.getString("newevent"), layoutContext.bundle.getString("newtask"));
                } else {
                    // create a new event at the clicked position
                    createNewEvent(manager, event);
                }
            }
        });
        
    }

    /**
     * Opens the details for a new event at the clicked y; the x is passed on to choose the
     * calendar in fixed-column mode.
     */
    private void createNewEvent(final CalendarActionsManager manager, MouseEvent event) {
        long minutes;
        Calendar day;
        day = calendarData.getCalendar();
        day.setTime(dateProperty.get());
        minutes = getMinutesForY(day, event.getY());

        manager.openEventDetails(buildEventAt(minutes, event.getX()));
    }

    /**
     * Builds an unsaved event on the shown day starting the given number of minutes after the
     * day's start, rounded down to a half hour. It lasts editdefaultduration minutes, 60 by
     * default, carries a copy of each registered reminder, and gets a calendar chosen from clickX.
     */
    @NotNull
    private com.prilelia.desktop.model.db.Event buildEventAt(long minutes, double clickX) {
        com.prilelia.desktop.model.db.Event event = new com.prilelia.desktop.model.db.Event();

        Calendar day = calendarData.getCalendar();
        day.setTime(dateProperty.get());
        day.add(Calendar.DATE, dayOffset);
        // (minutes / 30) * 60 / 2 rounds down to a half hour through integer division: 517 minutes
        // give 17 * 60 / 2 = 510, i.e. 08:30.
        day.add(Calendar.MINUTE, (int) ((minutes / 30 /*half hour*/) * 60 / 2));
        event.setStartTime(day.getTime());
        day.add(Calendar.MINUTE, PropertyUtils.getIntegerProperty("editdefaultduration", 60));
        event.setEndTime(day.getTime());
        for (Reminder reminder : ReminderRegistry.getInstance().reminders) {
            event.addReminder(Reminder.reminderInitWithReminder(reminder), new ConvertTranslations(), calendarData);
        }

        if (PropertyUtils.getBooleanPropertyOrDefault("dayfixedcols", false) && fixedColumns != null) {
            // Column width is fixedColSpan divided by the column count, both integers: with a span
            // of 600 and 3 columns each is 200 wide, so a click at x = 450 picks column 2, whose
            // columnCount holds a calendar key.
            int column = (int) ((clickX - fixedColStart) / (fixedColSpan / fixedColumns.size()));
            event.setFkCalendar(fixedColumns.get(column).columnCount);
        } else {
            // Otherwise the default edit calendar's key is used.
            event.setFkCalendar(calendarData.getDefaultEditCalendar().getPk());
        }
        return event;
    }

    /**
     * Removes all child nodes.
     */
    public void invalidate() {
        getChildren().clear();
    }

    public void setPaddingRight(int paddingRight) {
        this.paddingRight = paddingRight;
    }

    public void setPaneForFixedColHeaders(AnchorPane fixedColHeaderPane) {
        this.fixedColHeaderPane = fixedColHeaderPane;
    }

    public AnchorPane getPaneForFixedColHeaders() {
        return fixedColHeaderPane;
    }

    public void setTimelineView(TimelineView timelineView) {
        this.timelineView = timelineView;
        if (timelineView != null) {
            // Double clicks on the timeline create an event the same way as clicks on the pane,
            // with x = 0, which in fixed-column mode picks the first column.
            timelineView.setDoubleClickListener(minutes -> {
                com.prilelia.desktop.model.db.Event event = buildEventAt(minutes, 0.0);
                actionsManager.openEventDetails(event);
            });
        }
    }

    public TimelineView getTimelineView() {
        return timelineView;
    }

    public void setOverlapEvents(BooleanProperty overlapEvents) {
        this.overlapEvents = overlapEvents;
    }
    
    /**
     * Computes the bounds of each event view for one day; views must come sorted by start
     * position. A column group's columnIndex holds the bottom pixel of its last event, and an
     * event goes into the first group whose bottom is at or above its start, or else into a new
     * group. In free mode a cluster closes as soon as no group reaches below the next event's
     * start, and its groups are then spread over the width; in fixed-column mode one group per
     * calendar is kept for the whole day.
     */
    private List<EventPlacement> layoutEvents(
            final CalendarDataManager dataManagerPar, final Date dayPar,
            final int startHourPar, final int endHourPar,
            final List<DayViewSingleEvent> eventViewsPar, final int leftPadding,
            int availableWidth, List<EventColumnGroup> fixedColumnsPar,
            TimeToYMapper mapper, int startingY, int padding,
            boolean hourHeightChanged
    ) {
        // Read once per layout; switches between free packing and one column per calendar.
        final boolean fixedCols = PropertyUtils.getBooleanPropertyOrDefault("dayfixedcols", false);

        // When both flags hold, events of the calendars listed in colorbackgroundcalendars are
        // left out of the result; the second flag falls back to colorbgtimedevents.
        final boolean backgroundForEvents = PropertyUtils.getBooleanPropertyOrDefault("colorbackgroundusecalendars", false) && (PropertyUtils.getBooleanPropertyOrDefault("colorbghidecalendars", PropertyUtils.getBooleanPropertyOrDefault("colorbgtimedevents", false)));
        Set<Integer> backgroundForEventsIgnoreCalendarIds = backgroundForEvents ? PropertyUtils.getIntegerSetProperty("colorbackgroundcalendars", "") : null;
        // With ebhideselcal on, which is the default, events of the calendars listed in ebselcal
        // are left out as well.
        boolean hideSelectedCalendarOn = PropertyUtils.getBooleanPropertyOrDefault("ebhideselcal", true);
        final Set<Integer> selectedCalendarIds = PropertyUtils.getIntegerSetProperty("ebselcal", "");

        Calendar dayCal = dataManagerPar.getCalendar();
        dayCal.setTime(dayPar);
        // startOfDay and startOfNextDay bound the day, and the two clones set to startHour and
        // endHour on the same date bound the visible hours.
        Date startOfDay = dayCal.getTime();
        Calendar copy = (Calendar) dayCal.clone();
        copy.add(Calendar.DATE, 1);
        Date startOfNextDay = copy.getTime();
        copy = (Calendar) dayCal.clone();
        DateUtils.clearTimeOfDay(copy);
        copy.set(Calendar.HOUR_OF_DAY, startHourPar);
        final Calendar startHourDayCal = copy;

        copy = (Calendar) dayCal.clone();
        DateUtils.clearTimeOfDay(copy);
        copy.set(Calendar.HOUR_OF_DAY, endHourPar);
        final Calendar endHourDayCal = copy;

        List<EventColumnGroup> columnGroups = new ArrayList<EventColumnGroup>();

        // In fixed mode a group is created up front for each visible calendar that is not filtered
        // out, in the order getVisibleCalendars returns them, and the groups are copied into
        // fixedColumnsPar.
        if (fixedCols) {
            for (com.prilelia.desktop.model.db.Calendar cal : dataManagerPar.getVisibleCalendars()) {
                if (!dataManagerPar.isCalendarFiltered(cal)) {
                    EventColumnGroup columnGroup = new EventColumnGroup();
                    columnGroup.columnCount = cal.getPk();
                    columnGroups.add(columnGroup);
                }
            }
            
            fixedColumnsPar.clear();
            fixedColumnsPar.addAll(columnGroups);
        }

        final List<EventPlacement> result = new ArrayList<EventPlacement>();

        // subtract the right padding
        availableWidth = availableWidth - padding;
        
        // position all elements
        boolean overlapping = overlapEvents != null && overlapEvents.get();
        // Views are consumed in the caller's order, which is what lets a single bottom value per
        // column decide whether an event fits below.
        for (final DayViewSingleEvent eventView : eventViewsPar) {
            if (!CalendarEventStore.overlapsRange(eventView.getEvent(), startOfDay, startOfNextDay)) {

                if (backgroundForEventsIgnoreCalendarIds != null && backgroundForEventsIgnoreCalendarIds.contains(eventView.getEvent().getFkCalendar())) {
                    continue;
                }
                if (hideSelectedCalendarOn && selectedCalendarIds != null && selectedCalendarIds.contains(eventView.getEvent().getFkCalendar())) {
                    continue;
                }

                // check if the event is within or at least contains one of the visible time slots
                if (eventView.getEvent().getEndTime().before(startHourDayCal.getTime())
                        || !eventView.getEvent().getStartTime().before(endHourDayCal.getTime())) {

                    // Events that end before the first visible hour or start at or after the last
                    // one are skipped, unless dayarrowsoutscreen is on; then they are kept with x
                    // and width 0 and their mapped y range, outside the column packing.
                    if (PropertyUtils.getBooleanPropertyOrDefault("dayarrowsoutscreen", false)) {
                        // keep events outside of the visible hours as well
                        int startOffset = mapper.getYForTime(dayCal, eventView.getEvent().getStartTime());
                        int pixelStart = startOffset;

                        int endOffset = mapper.getYForTime(dayCal, eventView.getEvent().getEndTime());
                        int pixelEnd = endOffset;

                        Rectangle region = new Rectangle(0, pixelStart, 0, pixelEnd - pixelStart);
                        final EventPlacement entry = new EventPlacement(eventView.getEvent(), region, eventView);
                        result.add(entry);
                    }

                    continue;
                }

                // determine the Y position
                int pixelStart = eventView.isDragging() ? (int) eventView.getLayoutY() : mapper.getYForTime(dayCal, eventView.getEvent().getStartTime());
                // A view being dragged keeps its current on-screen y and height instead of the
                // mapped times, so layout does not snap it back during the drag.
                int pixelEnd = eventView.isDragging() ? (int) (eventView.getLayoutY() + eventView.getHeight()) : mapper.getYForTime(dayCal, eventView.getEvent().getEndTime());

                // respect minimum height of 20
                if (pixelEnd - pixelStart < MINIMUM_HEIGHT) {
                    // E.g. at 30 pixels per hour a 15-minute event spans about 7 pixels and is
                    // given an end 20 pixels below its start instead.
                    pixelEnd = pixelStart + MINIMUM_HEIGHT;
                }

                // respect to not have negative height
                if (pixelEnd - pixelStart < 0) {
                    pixelEnd = pixelStart;
                }

                // A group reaching below this event's start means the event overlaps the current
                // cluster. If none does, the cluster is finished, laid out across the full width
                // and cleared, so a later event that overlaps nothing gets the full width again;
                // fixed mode never clears its per-calendar groups.
                if (!fixedCols) {
                    boolean currentColumnFull = false;
                    for (EventColumnGroup group : columnGroups) {
                        if (group.columnIndex > pixelStart) {
                            currentColumnFull = true;
                            break;
                        }
                    }
                    if (!currentColumnFull) {
                        positionColumns(0, availableWidth, columnGroups, result,
                                overlapping);

                        columnGroups.clear();
                    }
                }

                // The first group with room wins; in fixed mode the group must also belong to the
                // event's calendar. E.g. 09:00-10:00 fills group A, 09:30-10:30 finds A's bottom
                // below its start and opens B, and a later 11:00 event closes the cluster so A and
                // B each take half the width.
                boolean placeFound = false;
                for (EventColumnGroup group : columnGroups) {
                    if (group.columnIndex <= pixelStart) {

                        if (!fixedCols || group.columnCount == eventView.getEvent().getFkCalendar()) {
                            EventPlacement entry = new EventPlacement(eventView.getEvent(), new Rectangle(0, pixelStart, 0, pixelEnd - pixelStart), eventView);
                            group.entries.add(entry);

                            // update next anchor
                            group.columnIndex = pixelEnd;

                            placeFound = true;

                            break;
                        }
                    }
                }

                // if no col was found, create a new one
                if (!placeFound) {
                    // A new group records the event's calendar key in columnCount, which only
                    // matters in fixed mode, where it is matched above.
                    EventColumnGroup columnGroup = new EventColumnGroup();
                    columnGroups.add(columnGroup);
                    EventPlacement entry = new EventPlacement(eventView.getEvent(), new Rectangle(0, pixelStart, 0, pixelEnd - pixelStart), eventView);
                    columnGroup.entries.add(entry);

                    // update next anchor
                    columnGroup.columnIndex = pixelEnd;

                    columnGroup.columnCount = eventView.getEvent().getFkCalendar();
                }
            }
        }
        
        // Lays out the groups left after the loop: the last cluster, or every calendar column in
        // fixed mode.
        positionColumns(0, availableWidth, columnGroups, result, overlapping);

        // Draw fixed cols if applicable
        try {

        if (fixedCols) {
            // Remembers the columns and their span for buildEventAt, then rebuilds the header with
            // one label per column, titled and colored by its calendar.
            fixedColumns = columnGroups;
            fixedColStart = 0;
            fixedColSpan = availableWidth;

            // Draw the cal names
            EqualSizesLayout sizesLayout = new EqualSizesLayout(Orientation.HORIZONTAL);
            
            fixedColumns.forEach(col -> 
            {
                com.prilelia.desktop.model.db.Calendar calendar = calendarData.getCalendarByPk(col.columnCount);
                Label label = new Label(calendar.getDisplayTitle());
                label.setBackground(new Background(new BackgroundFill(DialogUtils.toColor(calendar.getColorInt()), null, null)));
                label.setAlignment(Pos.CENTER);
                label.setTextFill(Color.WHITE);
                label.setMaxWidth(Double.MAX_VALUE);
                sizesLayout.getChildren().add(label);
            });

            fixedColHeaderPane.getChildren().setAll(sizesLayout);
            // The header is shifted right by the timeline width and kept 10 pixels from the right
            // edge.
            if (timelineView != null) {
                AnchorPane.setLeftAnchor(sizesLayout, timelineView.getWidth());
            }
            AnchorPane.setRightAnchor(sizesLayout, 10d);
            AnchorPane.setTopAnchor(sizesLayout, 0d);
            AnchorPane.setBottomAnchor(sizesLayout, 0d);

        }
        } catch (NullPointerException e) {
            // A NullPointerException while building the header, such as when no header pane was
            // set, is printed and the placements are still returned.
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Positions the columns within groups
     *
     * @param overlapping  if {@code true} events will be shown on top of each
     *                     other
     */
    private static void positionColumns(int startX,
            final int availableWidth,
            List<EventColumnGroup> columnGroups,
            final List<EventPlacement> result, boolean overlapping) {
        int columns = columnGroups.size();
        // Returns early when there are no groups, which also avoids dividing by zero below.
        if (columns == 0) {
            return;
        }
        // Integer width per column: 600 pixels over 3 groups gives 200, so columns start at 0, 200
        // and 400 and are 199 wide, leaving a 1-pixel gap.
        int columnWidth = availableWidth /  columns /* next col width */;

        for (int i = 0; i < columnGroups.size(); i++) {
            final EventColumnGroup columnGroup = columnGroups.get(i);
            for (EventPlacement entry : columnGroup.entries) {
                if (overlapping) {
                    // In overlapping mode each column starts 20 pixels further right and ends at
                    // the right edge, so with 600 pixels the third column starts at 40 and is 560
                    // wide.
                    int xOffset = 20 /*pixels per event*/;
                    entry.bounds.setBounds(startX + i * xOffset /* x */, (int) entry.bounds.getY() /* y */, availableWidth - startX - i * xOffset /* width */, (int) entry.bounds.getHeight() /* height */);
                } else {
                    entry.bounds.setBounds(startX + columnWidth * i /* x */, (int) entry.bounds.getY() /* y */, columnWidth - 1 /* width */, (int) entry.bounds.getHeight());
                }
                // Entries are appended in group order, after any out-of-range entries added
                // earlier.
                result.add(entry);
            }
        }
    }

    /**
     * Places the event views for the current state, then draws the sunrise, sunset and
     * current-time lines. This runs on every layout pass, so the lines are removed and recreated
     * each time.
     */
    @Override
    protected void layoutChildren() {
        // Nothing is laid out until setDate has bound a date property.
        if (dateProperty == null) {
            // not initialized yet
            return;
        }

        List<Node> managedChildren = getManagedChildren();

        List<DayViewSingleEvent> events = new ArrayList<DayViewSingleEvent>();
        // Only event views are collected; the time lines are children too but carry their own
        // coordinates.
        for (Node node : managedChildren) {
            if (node instanceof DayViewSingleEvent) {
                events.add((DayViewSingleEvent) node);
            }
        }

        final Date date = calendarData.addDays(dayOffset, dateProperty.get());

        // sort children by y position
        events.sort((left, right) -> {
            // When either of the two is being dragged, positions are compared in pixels, using the
            // dragged view's current y, so the dragged event sorts by where it is shown; otherwise
            // events sort by start time.
            if (left.isDragging()
                    || right.isDragging()) {

                Calendar from = calendarData.getCalendar();
                from.setTime(date);

                double leftPosition = left.isDragging() ? left.getLayoutY() : getYForTime(from, left.getEvent().getStartTime());
                double rightPosition = right.isDragging() ? right.getLayoutY() : getYForTime(from, right.getEvent().getStartTime());

                return Double.valueOf(leftPosition).compareTo(rightPosition);
            } else {
                return left.getEvent().getStartTime().compareTo(right.getEvent().getStartTime());
            }
        });

        new ConvertTranslations();

        // then lay them out
        List<EventPlacement> result = layoutEvents(calendarData,
                date, hourRange.startHour, hourRange.endHour, events, 0, (int) getWidth(), new ArrayList<EventColumnGroup>(), this, 0, paddingRight, false);
        // Entries starting above the visible area are clipped to y = 0 and shortened by the same
        // amount, e.g. y = -30 with height 100 becomes y = 0 with height 70.
        for (EventPlacement entry : result) {
            double layoutYBounds = entry.bounds.getY();
            double heightBounds = entry.bounds.getHeight();

            // clip events that start above the top
            if (layoutYBounds < 0) {
                heightBounds += layoutYBounds;

                layoutYBounds = 0;
            }

            // layoutInArea resizes and positions the view within its computed box, aligned
            // top-left with no baseline offset.
            layoutInArea(entry.view, entry.bounds.getX(), layoutYBounds, entry.bounds.getWidth(), heightBounds, 0, HPos.LEFT, VPos.TOP);
        }

        // draw sunrise / sunset lines
        if (PropertyUtils.getBooleanPropertyOrDefault("sunenabled", false)
                && PropertyUtils.getBooleanPropertyOrDefault("sundayenabled", false)) {

            // Both sun flags must be on. The width and height of the returned Dimensions are
            // passed as the sunrise and sunset hours, which drawTimeLine turns into minutes after
            // the start of the bound date.
            Calendar calendar = calendarData.getCalendar();
            calendar.setTime(dateProperty.get());

            Dimensions dimensions = DateUtils.getSunMoonData(dateProperty.get());

            sunriseLine = drawTimeLine(calendar, sunriseLine, dimensions.width, DialogUtils.toColor(PropertyUtils.getColorProperty("sundaycolsunrise", -256)));

            sunsetLine = drawTimeLine(calendar, sunsetLine, dimensions.height, DialogUtils.toColor(PropertyUtils.getColorProperty("sundaycolsunset", -256)));
        }

        // The red line is drawn only when the bound date is today; the previous line is removed
        // first so only one stays in the child list.
        if (calendarData.isToday(dateProperty.get())) {
            Calendar calendar = calendarData.getCalendar();
            calendar.setTime(dateProperty.get());

            int y = getYForTime(calendar, calendarData.getNow());

            boolean newRedLine = true;
            if (redLine != null) {
                getChildren().remove(redLine);
                newRedLine = false;
            }
            redLine = new Line(1 /* startX */, y /* startY */, getWidth() - 3 /* endX */, y /* endY */);
            redLine.setStroke(Color.RED);
            redLine.setStrokeWidth(2);
            getChildren().add(redLine);

            // only register a listener on first drawing the line
            if (newRedLine) {
                // Created only on the first draw of the line, as a daemon timer so it does not
                // keep the JVM alive. Its first run waits until the next full minute, e.g. at 45
                // seconds past, 60000 - 45000 = 15000 ms, and it then repeats every 60 seconds.
                Timer timer = new Timer("dayview red line", true);

                // call task once every minute
                timer.scheduleAtFixedRate(new IndicatorUpdateTask(this, calendar, timer), 60 * 1000 - System.currentTimeMillis() % (60 * 1000) /* delay until next full minute */, 60 * 1000 /* call every 1 minute */);
            }
        }
    }

    /**
     * Replaces line with a new horizontal line hourOfDay hours after the start of the bound date
     * and returns it. The caller must store the result, or the next call cannot remove the old
     * line.
     */
    private Line drawTimeLine(Calendar calendar, Line line, int hourOfDay, Color paintColor) {
        int y = getYForTime(calendar, calendarData.addMinutes(dateProperty.get(), hourOfDay * 60));

        if (line != null) {
            getChildren().remove(line);
        }
        line = new Line(1 /* startX */, y /* startY */, getWidth() - 3 /* endX */, y /* endY */);
        line.setStroke(paintColor);
        line.setStrokeWidth(2);

        getChildren().add(line);
        return line;
    }

    /**
     * Binds the shared date and this column's day offset; until this is called, layoutChildren
     * does nothing.
     */
    public void setDate(ObjectProperty<Date> daterange, int offset) {
        this.dateProperty = daterange;
        this.dayOffset = offset;
    }
    
    public void setCalendarData(final CalendarDataManager calendarData) {
        this.calendarData = calendarData;
    }

    public double getHourHeight() {
        return hourHeight.get();
    }
    
    public DoubleProperty getHourHeightProperty() {
        return hourHeight;
    }
    
    public DoubleProperty hourHeightProperty() {
        return hourHeight;
    }
    
    /**
     * Setting a new value fires the listener registered in the constructor, which resizes the pane
     * and stores the value.
     */
    public void setHourHeight(double hourHeightPar) {
        hourHeight.set(hourHeightPar);
    }

    public void setHourHeightProperty(SimpleDoubleProperty hourHeightPar) {
        this.hourHeight = hourHeightPar;
    }

    /**
     * Maps a date-time to a y pixel relative to the visible start hour of the day in dayCal. On
     * the same day of year the hour and minute fields are subtracted: with dayCal at midnight,
     * start hour 6 and 60 pixels per hour, 09:30 gives (9 - 0 - 6) * 60 + 30 = 210 minutes, i.e. y
     * = 210. For other days the millisecond difference is converted to minutes and the start hour
     * subtracted, so a time on the next day lands below the visible area.
     */
    @Override
    public int getYForTime(Calendar dayCal, Date dateTime) {
        Calendar copy = (Calendar) dayCal.clone();
        copy.setTime(dateTime);
        
        if (copy.get(Calendar.DAY_OF_YEAR) == dayCal.get(Calendar.DAY_OF_YEAR)) {
            int startHourTime = (copy.get(Calendar.HOUR_OF_DAY) - dayCal.get(Calendar.HOUR_OF_DAY) - hourRange.startHour) * 60 + copy.get(Calendar.MINUTE) - dayCal.get(Calendar.MINUTE);
            return (int) (startHourTime * (hourHeight.get() / 60));
        } else {
            // offset minutes since beginning of day
            long time = (dateTime.getTime() - dayCal.getTime().getTime()) / 1000L / 60 - hourRange.startHour * 60;
            
            return (int) (time * (hourHeight.get() / 60));
        }
    }
    
    /**
     * Inverse of getYForTime for a day at midnight: y = 150 at 60 pixels per hour and start hour 6
     * sets the hour to int(2.5 + 6) = 8 and the minute to 150 - 2 * 60 = 30, giving 510 minutes
     * after the day's time. Seconds and milliseconds of day are kept in the copy and cancel out in
     * the difference.
     */
    private long getMinutesForY(Calendar day, double y) {
        Calendar copy = (Calendar) day.clone();
        copy.set(Calendar.HOUR_OF_DAY, (int) (y / hourHeight.get() + hourRange.startHour));
        double minutes = (y / hourHeight.get()) * 60;
        copy.set(Calendar.MINUTE, (int) (minutes - ((int) (minutes / 60)) * 60));

        return (copy.getTime().getTime() - day.getTime().getTime()) / 1000L / 60;
    }

    /**
     * Replaces the hour range that supplies the start and end hours for every later mapping and
     * layout.
     */
    public void setStartHourEndHourListener(DayViewHourRange hourRange) {
        this.hourRange = hourRange;
    }

}
