/*
 * Shows one day of a month grid: a cell with an optional header label above a pane of event
 * entries, which can be wrapped in a scroll pane. setEvents stores the date and items, builds one
 * text view per item off the layout, then on the FX thread swaps them into the pane and hands each
 * event view to the callback. updateDayState restyles the cell from startDate, events and the
 * shared selected-day property. It runs after each setEvents, on every change of that property and
 * whenever one of four registered settings changes. A single click writes to the property given to
 * setSelectedDayProperty, so that must be set before clicks arrive.
 */
package com.prilelia.desktop.view.month;

import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.CalendarItem;
import com.prilelia.desktop.model.EventDisplayHelper;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.Redrawable;
import com.prilelia.desktop.view.DragDropHandler;
import com.prilelia.desktop.view.TextEventView;
import com.prilelia.desktop.view.TextItemView;
import com.prilelia.desktop.view.UnlimitedVBox;
import com.prilelia.desktop.view.agenda.DividerLine;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;

/**
 * A single-day cell within the month view.
 */
public class MonthViewsSubViewSingleDay extends VBox implements DateViewable {

  /**
   * The insets of the events pane.
   */
  public static final int EVENTS_RIGHT_INSET = 3;
  public static final int EVENTS_LEFT_INSET = 3;

  public static final int BORDER_WIDTH = 1;

  /**
   * The pane containing the entries.
   */
  private final Pane eventsPane;

  /** The drag-and-drop handler. */
  private final DragDropHandler dropHandler;

  /** The refresh listener. */
  private final Redrawable redrawable;

  /** The layout context. */
  private final LayoutContext layoutContext;

  /** The calendar data. */
  private CalendarDataManager calendarData;

  /** The actions manager. */
  private CalendarActionsManager actionsManager;

  /** The style for this view. */
  private MonthViewStyleSource style;

  /** The selected day property. */
  private ObjectProperty<Date> selectedDayProperty;

  /** The date the cell currently displays. */
  private Date startDate;

  /** The currently displayed events. */
  private List<CalendarItem> events;

  /** The label displaying the day. */
  private final MonthViewsSubViewSingleDayHeader label;

  /** The change listener for the selected date. */
  private ChangeListener<Date> dateChangeListener = (observable, oldValue, newValue) -> updateDayState();

  /** Whether to force the date font color. */
  private boolean forceDateFontColor = false;

  public boolean isForceDateFontColor() {
    return forceDateFontColor;
  }

  public void setForceDateFontColor(final boolean forceDateFontColor) {
    this.forceDateFontColor = forceDateFontColor;
  }

  /**
   * Also pushes the manager into the drop handler, which was built with the constructor's manager
   * and would otherwise keep using it.
   */
  public void setCalendarActionsManager(final CalendarActionsManager actionsManager) {
    this.actionsManager = actionsManager;
    dropHandler.actionsManager = actionsManager;
  }


  public MonthViewsSubViewSingleDay(final LayoutContext layoutContext, final Pane dragdropPane, final MonthViewsSubViewSingleDayHeader label, final MonthViewStyleSource style, final boolean createScrollPane, final DayClickListener dayClickListener) {
    this.calendarData = layoutContext.database;
    this.actionsManager = layoutContext.actions;
    this.layoutContext = layoutContext;
    this.style = style;

    // A zero minimum lets grid rows shrink below their content; overflowing entries are then cut
    // off by the clip set up below.
    setMinHeight(0);

    getStyleClass().add("month-view-single-day");

    // The stroke sides run top, right, bottom, left, so only the top and right edges get a light
    // gray line; neighbouring cells supply the rest of the grid.
    setBorder(new Border(new BorderStroke(Color.LIGHTGRAY, Color.LIGHTGRAY, Color.TRANSPARENT, Color.TRANSPARENT, BorderStrokeStyle.SOLID, BorderStrokeStyle.SOLID, BorderStrokeStyle.NONE, BorderStrokeStyle.NONE,
      null, new BorderWidths(BORDER_WIDTH), null)));

    this.label = label;
    if (this.label != null) {
      getChildren().add(this.label);
    }

    eventsPane = new UnlimitedVBox(0);
    eventsPane.setPadding(new Insets(0, EVENTS_RIGHT_INSET, 0, EVENTS_LEFT_INSET));
    eventsPane.setBackground(new Background(new BackgroundFill(Color.TRANSPARENT, null, null)));

    // With a scroll pane, the wrapper takes all spare vertical space; without it, the events pane
    // sits directly in the cell and may overflow.
    if (createScrollPane) {
      final ScrollPane scrollPane = Utils.wrapInScrollPane(eventsPane);
      getChildren().add(scrollPane);
      VBox.setVgrow(scrollPane, Priority.ALWAYS);
    } else {
      getChildren().add(eventsPane);
    }

    // The clip follows the layout bounds, so entries taller than the cell are not painted over the
    // cells below.
    final Rectangle clip = new Rectangle();
    setClip(clip);

    layoutBoundsProperty().addListener((ChangeListener<Bounds>) (observable, oldValue, newValue) -> {
      clip.setWidth(newValue.getWidth());
      clip.setHeight(newValue.getHeight());
    });

    dropHandler = new DragDropHandler(calendarData, dragdropPane, layoutContext.bundle, this, actionsManager, this);
    setOnDragDropped(dropHandler);

    // A double click goes to the day listener; every other click count, including 1 and 3, selects
    // the day.
    setOnMouseClicked(new EventHandler<MouseEvent>() {
      @Override
      public void handle(final MouseEvent event) {
        if (event.getClickCount() == 2) {
          dayClickListener.onClickedDay(getStartDate());
          event.consume();
        } else {
          selectedDayProperty.set(startDate);
          event.consume();
        }
      }
    });

    // Kept in a field so the same callback object stays registered for these four settings, which
    // affect how the day is styled.
    redrawable = this::updateDayState;
    PropertyUtils.registerRedrawableForKeys(redrawable, "colorbackgroundtoday", "colorbackgroundweekend", "colorbackgroundnormal", "generalweekenddays");
  }


  /**
   * Sets the events.
   *
   * @param startDate           start date
   * @param events              events to display
   * @param invisibleEventPks   primary keys of the events whose views are hidden
   * @param eventViewCreatedBlock event view callback
   * @param createScrollPane    passed on when creating the event views
   */
  public void setEvents(final Date startDate, List<CalendarItem> events, final Set<Integer> invisibleEventPks, final EventViewCreatedListener eventViewCreatedBlock, final boolean createScrollPane) {
    // Stored first because updateDayState, run later on the FX thread, reads these fields.
    this.startDate = startDate;
    this.events = events;


    final Font font = style.getFont2();

    final Map<TextEventView, SimpleEvent> toCall = new HashMap<TextEventView, SimpleEvent>();

    // Only in the show-nothing-else style are all-day events and tasks moved to the end, keeping
    // order otherwise. For example [all-day A, timed B, task C] becomes [B, A, C].
    if (events != null && style.isShowNothingElse()) {
      // Move all-day events and tasks to the end
      final List<CalendarItem> allDayOrTask = events.stream().filter(CalendarItem::isAlldayOrTask).collect(Collectors.toList());
      final List<CalendarItem> replacement = new ArrayList<CalendarItem>(events);
      replacement.removeAll(allDayOrTask);
      replacement.addAll(allDayOrTask);
      // Use replacement
      this.events = replacement;
      // The parameter is reassigned too, so the loop below walks the reordered list.
      events = replacement;
    }

    final List<javafx.scene.Node> toShow = new ArrayList<javafx.scene.Node>();
    if (events != null) {
      // The next day's start is the exclusive end of this cell's window when each view is built.
      Date nextDate = calendarData.addDays(1, startDate);

      final boolean bgAllday = style.isAllDayBackground();
      final boolean bgTimed = style.isTimedBackground();

      final boolean fadePastEvents = PropertyUtils.getBooleanPropertyOrDefault("monthfadepastevents", false);

      final boolean wrapAllDays = style.isWrapLines(true);
      final boolean wrapTimed = style.isWrapLines(false);
      final boolean statusIcons = PropertyUtils.getBooleanPropertyOrDefault("monthstatusicons", true);
      // Despite its name, this records whether the previous view had a colored background.
      boolean lastTimed = false;
      final boolean monthUseCalendarColors = style.isOutlined();
      final Color textColor = DialogUtils.toColor(style.getTextColor());
      final Date now = calendarData.getNow();
      for (final CalendarItem item : events) {
        final boolean wrapLines = item.isAlldayOrTask() ? wrapAllDays : wrapTimed;
        boolean showBig = false;
        // Wrapping entries are drawn big unless they form a multi-day banner. That needs a
        // SimpleEvent, both banner settings on (default true) and a range that really crosses
        // midnight.
        if (wrapLines) {
          final boolean spanningBanner = item instanceof SimpleEvent
                   && PropertyUtils.getBooleanPropertyOrDefault("monthbackgroundalldayeventsswitch", true)
                   && PropertyUtils.getBooleanPropertyOrDefault("monthwidgetbanner", true)
                   && CalendarDataManager.isSpanningDays((SimpleEvent)item)
                   && spansMultipleDays(((SimpleEvent)item).getStartTime(), ((SimpleEvent)item).getEndTime());
          showBig = !spanningBanner;
        }
        final TextItemView view = EventDisplayHelper.createTextItemView(item, calendarData, actionsManager, startDate, nextDate, font, "iconsdisplaymonth", bgAllday, bgTimed, style.getHours(), showBig, statusIcons, createScrollPane, layoutContext.bundle, style.useCalendarColorsForText(item.isAlldayOrTask()), null, false, textColor, style.getFormat(), style.getIconProvider(), layoutContext);
        if (view != null) {
          final boolean isTimed = !item.isAlldayOrTask();
          final boolean isColored = item.isAlldayOrTask() && bgAllday || isTimed && bgTimed;
          // With outlined style, a divider separates two uncolored entries in a row. For example
          // colored A, uncolored B, uncolored C yields A, B, divider, C.
          if (monthUseCalendarColors && !toShow.isEmpty() && !lastTimed && !isColored) {
            toShow.add(new DividerLine(style.getPaint()));
          }
          lastTimed = isColored;

          // Add the view to the list
          toShow.add(view);
          VBox.setVgrow(view, Priority.NEVER);

          // Hidden entries stay in the pane; an invisible node still takes its layout space, so
          // the other entries keep their positions.
          if (item instanceof SimpleEvent && invisibleEventPks != null && invisibleEventPks.contains(((SimpleEvent)item).getPk())) {
            // Make invisible
            view.setVisible(false);
          } else {
            view.setVisible(true);
          }
           

          // Past events are entries whose end lies before the data manager's notion of now; they
          // are drawn at half opacity.
          if (fadePastEvents) {
            if (item instanceof SimpleEvent) {
               SimpleEvent simpleEvent = (SimpleEvent)item; 
              if (simpleEvent.getEndTime().before(now)) {
                // Set the past event opacity
                view.setOpacity(0.5);
              }  
            }  
          }

          // Set for callback, if configured
          if (eventViewCreatedBlock != null && item instanceof SimpleEvent) {
            toCall.put((TextEventView)view, (SimpleEvent)item);
          }
        }
      }
    }



    // Scene changes go to the FX thread; the views and the map were fully built beforehand and are
    // only handed over here.
    DialogUtils.runOnFxThread(new Runnable() {
      @Override
      public void run() {
        // Update the label
        if (label != null) {
          label.setStartDate(startDate);
        }

        // Restyles the cell from the fields set at the top of this method, before the new entries
        // are shown.
        updateDayState();

        // Remove previous events
        eventsPane.getChildren().setAll(toShow);


        // Call, if configured
        if (eventViewCreatedBlock != null) {
          // The map is a HashMap, so the callback order does not follow the display order.
          for (final TextEventView view : toCall.keySet()) {
            eventViewCreatedBlock.viewForEventCreated(view, toCall.get(view));
          }
        }
      }
    });
  }

  /**
   * Whether the given time range ends on another day than it starts; an end exactly at midnight belongs to the day before.
   */
  private boolean spansMultipleDays(final Date start, final Date end) {
    // Without both ends there is no range, so no span is reported.
    if (start == null || end == null) {
      return false;
    }
    final Calendar calendar = calendarData.getCalendar();
    calendar.setTime(start);
    final int startYear = calendar.get(Calendar.YEAR);
    final int startDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
    calendar.setTime(end);
    // Moving a later end back by one second puts a midnight end on the previous day. A range from
    // 10:00 to midnight compares 23:59:59 of the same day, giving false; an end at 01:00 the next
    // day gives true. Comparing year and day of year also covers ranges that cross New Year.
    if (end.after(start)) {
      calendar.add(Calendar.SECOND, -1);
    }
    return !(startYear == calendar.get(Calendar.YEAR) && startDayOfYear == calendar.get(Calendar.DAY_OF_YEAR));
  }

  /**
   * Updates the day state.
   */
  protected void updateDayState() {
    // Selection needs Date.equals, so the selected value must match startDate to the millisecond.
    DialogUtils.toggleStyleClass(selectedDayProperty != null && selectedDayProperty.get() != null && selectedDayProperty.get().equals(startDate), "selected", MonthViewsSubViewSingleDay.this);

    DialogUtils.setTodayStyle(calendarData.isToday(startDate), this);

    DialogUtils.setTodayStyle(calendarData.isToday(startDate), eventsPane);
    
    // Remove all styles for rows
    getStyleClass().removeAll("lastrow", "firstrow", "firstday");
    
    if (startDate != null) {
      // Toggle whether it is the last row of the month
      final Calendar calendar = calendarData.createCalendarAt(startDate);
      final int dayStartMonth = calendar.get(Calendar.MONTH);

      // Marks the last row when the next week starts in another month. For example, with weeks
      // starting Monday, Jan 29 has week start Jan 27; adding 7 days gives Feb 3, so the cell gets
      // lastrow.
      calendar.setTime(calendarData.getWeekStart(startDate));
      calendar.add(Calendar.DAY_OF_MONTH, 7);
      final int weekEndMonth = calendar.get(Calendar.MONTH);

      if (dayStartMonth != weekEndMonth) {
        getStyleClass().add("lastrow");
      }
      
      // Toggle whether it is the first row of the month
      final Calendar firstRowCalendar = calendarData.createCalendarAt(startDate);
      final int startMonth = firstRowCalendar.get(Calendar.MONTH);
      
      // Marks the first row when this day's week started in the previous month. For example, Feb 2
      // has week start Jan 27, so it gets firstrow; a day that is itself the week start never
      // does.
      firstRowCalendar.setTime(calendarData.getWeekStart(startDate));

      final int endMonth = firstRowCalendar.get(Calendar.MONTH);

      if (startMonth != endMonth) {
        getStyleClass().add("firstrow");
      }
      
      // Toggle whether it is the first day
      final int dayOfMonth = calendarData.createCalendarAt(startDate).get(Calendar.DAY_OF_MONTH);
      if (dayOfMonth == 1) {
        getStyleClass().add("firstday");
      }      

      // Mark the day as having events
      final List<CalendarItem> eventsSaveFinal = events != null ? events : Collections.<CalendarItem>emptyList();
      DialogUtils.updateDayEvents(calendarData, startDate, eventsSaveFinal, this);

      DialogUtils.updateDayEvents(calendarData, startDate, eventsSaveFinal, eventsPane);

      if (label != null) {
        if (calendarData.isToday(startDate)) {
          // Today's header uses the configured today color, falling back to the pale yellow
          // default; other days clear the background.
          label.setBackground(new Background(new BackgroundFill(DialogUtils.toColor(PropertyUtils.getColorProperty("colorbackgroundtoday", PropertyUtils.paleYellowColor)), null, null)));
        } else {
          label.setBackground(null);
        }
      }
    }
  }

  /**
   * @param selectedDayProperty the selectedDayProperty to set
   */
  public void setSelectedDayProperty(final ObjectProperty<Date> selectedDayProperty) {
    // The property holds the listener only weakly, and the strong reference is the
    // dateChangeListener field. The registration therefore lasts as long as this cell. Each call
    // adds another listener.
    this.selectedDayProperty = selectedDayProperty;

    // Properly unregister this in the future
    selectedDayProperty.addListener(new WeakChangeListener<Date>(dateChangeListener));
  }


  /* (non-Javadoc)
   * @see com.prilelia.desktop.view.month.DateViewable#getStartDate()
   */
  @Override
  public Date getStartDate() {
    return startDate;
  }



  /** Returns the events. */
  public List<CalendarItem> getEvents() {
    // Returns the reordered list when setEvents moved all-day events and tasks to the end, and
    // otherwise the list it was given.
    return events;
  }

}
