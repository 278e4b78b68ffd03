/*
 * Builds the month calendar screen as one column: an optional month-name label, a row of weekday
 * names, and one body below them. The body is a MonthViewHorizontal when the
 * "monthverticalscrollable" preference is true and a MonthViewsView otherwise. The constructor
 * builds the header and calls rebuildLayout, which swaps the body whenever that preference or one
 * of the layout keys changes. Other display keys only call redraw, which reloads data in the
 * current body. Data reloads, new-event defaults and previous/next navigation all branch on which
 * body currently exists.
 */
package com.prilelia.desktop.view.month;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.TaskFilter;
import com.prilelia.desktop.network.NewEventData;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.Redrawable;
import com.prilelia.desktop.view.CalendarView;
import com.prilelia.desktop.view.DefaultCalendarView;
import com.prilelia.desktop.view.EqualSizesLayout;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.text.DateFormatSymbols;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class MonthView extends DefaultCalendarView implements Redrawable {

  public AnchorPane anchorPane;

  private MonthViewsView verticalViews;
  private MonthViewHorizontal horizontalView;
  /**
   * Persisted preference, default true. When true the body pages by whole months; when false it is
   * a list of week rows that moves by a screen of rows.
   */
  private BooleanProperty verticalScrollable = PropertyUtils.booleanPreference("monthverticalscrollable", true, true);
  private final Redrawable redrawable;
  private final EqualSizesLayout weekdayHeader;
  private LayoutContext viewContext;
  private Label monthNameLabel;


  public MonthView(ObjectProperty<Date> startDate, LayoutContext viewContext) {
    super(viewContext.bundle, viewContext.database);
    this.viewContext = viewContext;

    this.calendarData = viewContext.database;
    this.calendarActionsManager = viewContext.actions;

    getStyleClass().add("monthview");

    VBox weekdaysHeaderContainer = new VBox();
    weekdaysHeaderContainer.getStyleClass().add("month-weekdays-header-container");

    // Placeholder text, replaced by updateMonthTitle once the label is shown.
    monthNameLabel = new Label("Monthname");
    monthNameLabel.getStyleClass().add("month-header-monthname");
    monthNameLabel.setFont(PropertyUtils.getFontProperty("monthheaderfont", "24:0"));
    StackPane monthNameStack = new StackPane(monthNameLabel);
    weekdaysHeaderContainer.getChildren().add(monthNameStack);
    StackPane.setAlignment(monthNameLabel, Pos.CENTER);

    weekdayHeader = new EqualSizesLayout(Orientation.HORIZONTAL);
    weekdayHeader.setMinHeight(-1);
    weekdaysHeaderContainer.getChildren().add(weekdayHeader);
    BorderPane.setAlignment(weekdayHeader, Pos.TOP_LEFT);

    updateWeekdayHeader();

    // Toggling the preference rebuilds at once, replacing the body with the other type.
    verticalScrollable.addListener((observable, oldValue, newValue) -> rebuildLayout(weekdaysHeaderContainer, startDate));
    rebuildLayout(weekdaysHeaderContainer, startDate);

    // anchorPane is also read by rebuildLayout above, where it is handed to MonthViewHorizontal,
    // so it is already needed before this line.
    Utils.addAnchored(anchorPane, weekdaysHeaderContainer);

    // These keys reach redraw(), which only reloads data in the existing body without rebuilding
    // it.
    PropertyUtils.registerRedrawableForKeys(this,
        "monthweeknr", "isoweek", "monthfont", "iconsdisplaymonth", "monthhours",
        "tasksdisplaymonth",
        "tasksmonthwithoutduedate",
        "monthbackgroundalldayeventsswitch", "monthbackgroundtimedeventsswitch",
        "monthfadepastevents",
        "monthdayyear",
        "monthwraplines", "monthstatusicons", "monthappendlocation", "monthswcalcoltxt", "monthswcalcoltxtallday",
        "monthcoltext",
        "dateformat",
        "maintenanceforcetimeformat",
        "monthfiltercalendars",
        "monthwidgetbanner",
        "monthwrapallday", "monthwraptimed",
        "dragdrop", "tasksoverduetoday", "tasksoverdueoriginal", "monthalldaybelowtimed");

    // This second group changes row count, week start, header visibility or fonts, so it rebuilds
    // the whole layout, including the weekday labels.
    redrawable = () -> rebuildLayout(weekdaysHeaderContainer, startDate);
    PropertyUtils.registerRedrawableForKeys(redrawable,
        "monthverticalnumrows",
        "firstdayweek",
        "monthheadername",
        "monthweekdayeachday",
        "monthhideotherdays",
        "monthheaderfont",
        "monthdatefont",
        "monthweekdayfont");
  }

  /**
   * Fills seven labels from DateFormatSymbols.getWeekdays(), whose index 0 is empty and whose
   * indices 1..7 follow Calendar numbering. With a setting of 2, firstDayOfWeek is 1: i=0 reads
   * index 2 and i=6 reads (6+1)%7+1 = 1, giving Monday through Saturday and then Sunday.
   */
  private void updateWeekdayHeader() {
    weekdayHeader.getChildren().clear();
    DateFormatSymbols symbols = DateFormatSymbols.getInstance();
    int firstDayOfWeek = this.calendarData.getFirstDayOfWeekSetting() - 1;
    for (int i = 0; i < 7; i++) {
      String s = symbols.getWeekdays()[(i + firstDayOfWeek) % 7 + 1];
      Label label = new Label(s);
      label.setAlignment(Pos.CENTER);
      label.getStyleClass().add("month_weekdays_header");
      weekdayHeader.getChildren().add(label);
    }
    // The shared header is hidden when each day shows its own weekday name.
    boolean weekdaysVisible = !PropertyUtils.getBooleanPropertyOrDefault("monthweekdayeachday", false);
    DialogUtils.setNodeVisible(weekdayHeader, weekdaysVisible);
  }

  /**
   * Refreshes the title, the font and the weekday header, then removes whichever body exists
   * before adding the one chosen by verticalScrollable, so the container holds only one body at a
   * time.
   */
  private void rebuildLayout(VBox weekdaysHeaderContainer, ObjectProperty<Date> startDate) {
    boolean showMonthName = PropertyUtils.getBooleanPropertyOrDefault("monthheadername", false);
    DialogUtils.setNodeVisible(monthNameLabel, showMonthName);
    monthNameLabel.setFont(PropertyUtils.getFontProperty("monthheaderfont", "24:0"));
    // The title is filled in now only when visible. The listener below keeps it in step with later
    // startDate changes.
    if (showMonthName) {
      updateMonthTitle(startDate.get());
    }
    startDate.addListener(((observable, oldValue, newValue) -> updateMonthTitle(newValue)));
    updateWeekdayHeader();

    if (horizontalView != null) {
      weekdaysHeaderContainer.getChildren().remove(horizontalView);
      horizontalView = null;
    }
    if (verticalViews != null) {
      weekdaysHeaderContainer.getChildren().remove(verticalViews);
      verticalViews = null;
    }
    if (verticalScrollable.get()) {
      horizontalView = new MonthViewHorizontal(viewContext, startDate, anchorPane);
      weekdaysHeaderContainer.getChildren().add(horizontalView);
      VBox.setVgrow(horizontalView, Priority.ALWAYS);
    } else {
      verticalViews = new MonthViewsView(PropertyUtils.getIntegerProperty("monthverticalnumrows",
          5), 2, startDate, viewContext);
      // In list mode the title follows the date at the top of the viewport, not startDate. A null
      // from getDateAtTop leaves the title unchanged.
      if (showMonthName) {
        verticalViews.setScrollPosChangedListener(() -> {
          Date firstVisibleDay = verticalViews.getDateAtTop();
          if (firstVisibleDay != null) {
            updateMonthTitle(firstVisibleDay);
          }
        });
      }
      weekdaysHeaderContainer.getChildren().add(verticalViews);
      VBox.setVgrow(verticalViews, Priority.ALWAYS);
    }
  }

  /**
   * The pattern gives the full month name followed by the four-digit year.
   */
  private void updateMonthTitle(Date date) {
    monthNameLabel.setText(calendarData.createDateFormat("MMMM yyyy",
        new ConvertTranslations()).format(date));
  }

  @Override
  public final String getXMLFilename() {
    return "/com/prilelia/desktop/controller/anchorpane.fxml";
  }

  @Override
  public void reloadData(TaskFilter... taskFilter) {
    if (verticalViews != null) {
      verticalViews.reloadData(taskFilter);
    } else {
      horizontalView.reloadData(taskFilter);
    }
  }

  @Override
  public void modifyStartDateOfNewEvent(NewEventData request) {
    super.modifyStartDateOfNewEvent(request);

    if (verticalScrollable.get()) {
      if (viewContext.actions.selectedDayProperty().get() != null) {
        request.setStartDate(viewContext.actions.selectedDayProperty().get());
        request.setEndDate(calendarData.addDays(1,
            request.startDate));
        request.allDay = true;
      }

    } else if (verticalViews != null && verticalViews.selectedDay != null && verticalViews.selectedDay.get() != null) {
      request.setStartDate(verticalViews.selectedDay.get());
      request.setEndDate(calendarData.addDays(1,
          request.startDate));
      request.allDay = true;
    }
  }

  @Override
  public void redraw() {
    reloadData();
  }

  @Override
  public List<Date> getVisibleDays() {
    return Collections.emptyList();
  }

  @Override
  public void prevNextDay(ObjectProperty<Date> startDate, CalendarView.Direction direction) {
    if (verticalScrollable.get()) {
      startDate.setValue(calendarData.addMonths(direction == CalendarView.Direction.NEXT ?
          1 :
          -1, startDate.get()));
    } else {
      final int numberOfWeeks = PropertyUtils.getIntegerProperty("monthverticalnumrows", 5);
      startDate.setValue(calendarData.addDays(direction == CalendarView.Direction.NEXT ?
          numberOfWeeks * 7 :
          -7 * numberOfWeeks, startDate.get()));
      verticalViews.scrollToDateImmediately(startDate.get());
    }
  }
}
