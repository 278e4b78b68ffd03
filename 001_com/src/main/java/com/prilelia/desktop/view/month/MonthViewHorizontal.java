/*
 * Shows one month as a vertical stack of week rows. Each row is a MonthViewSubViewWithOverlay that
 * starts on a week start, and all rows share the displayed month number and the selected-day
 * property. startDateHolder drives the view: swipes, and drags held near the left or right edge,
 * move it by one month. Any change reaches reloadData, which rebuilds the rows when the month's
 * first week start differs from firstDisplayedDate and otherwise reloads each row in place.
 */
package com.prilelia.desktop.view.month;

import com.prilelia.desktop.foundation.DragDropContainer;
import com.prilelia.desktop.foundation.SwipeDetector;
import com.prilelia.desktop.model.TaskFilter;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.Redrawable;
import com.prilelia.desktop.view.EqualSizesLayout;
import com.prilelia.desktop.view.modularlayout.LayoutContext;
import com.prilelia.notshared.LogMemSync;

import java.util.Calendar;
import java.util.Date;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Pane;

import kotlin.Unit;

/**
 * EqualSizesLayout with SubViews
 */
public class MonthViewHorizontal extends EqualSizesLayout {

  /**
   * Kept in a field because only a WeakChangeListener is registered on startDate. Without this
   * strong reference the listener could be garbage-collected, and start-date changes would stop
   * reaching reloadData.
   */
  private final ChangeListener<Date> startDateListener;
  private ObjectProperty<Date> startDateHolder;
  private LayoutContext viewContext;
  private final Redrawable redrawable;
  private Pane parentPane;
  // First day of the month this view is currently outputting.
  private Date firstDisplayedDate;
  private LogMemSync dragScrollScheduler = new LogMemSync();

  public MonthViewHorizontal(LayoutContext viewContext,
                             ObjectProperty<Date> startDate,
                             Pane parentPane) {
    super(Orientation.VERTICAL);
    this.viewContext = viewContext;
    this.startDateHolder = startDate;
    this.parentPane = parentPane;

    // The first callback moves one month back and the second one month forward.
    new SwipeDetector(this,
        () -> startDate.set(viewContext.database.addMonths(-1, startDate.get())),
        () -> startDate.set(viewContext.database.addMonths(1, startDate.get())));

    // Accepts any transfer mode. When DragDropContainer.prileliaDataFormat is set, a drag within
    // 50 px of the left or right edge moves the month back or forward through dragScrollScheduler
    // with 750 passed for each step.
    setOnDragOver(event -> {
      event.acceptTransferModes(TransferMode.ANY);
      if (DragDropContainer.prileliaDataFormat != null) {
        if (event.getX() < 50) {
          dragScrollScheduler.runThrottled(750,
              () -> {
                startDate.set(viewContext.database.addMonths(-1, startDate.get()));
                return Unit.INSTANCE;
              });
        }
        if (event.getX() > getWidth() - 50) {
          dragScrollScheduler.runThrottled(750,
              () -> {
                startDate.set(viewContext.database.addMonths(1, startDate.get()));
                return Unit.INSTANCE;
              });
        }
      }
      // Consuming the event keeps parent nodes from handling the same drag-over.
      event.consume();
    });

    rebuildSubViews();

    startDateListener = (observable, oldValue, newValue) -> reloadData(null);
    ChangeListener<Date> weakStartDateListener = new WeakChangeListener<>(startDateListener);
    startDate.addListener(weakStartDateListener);

    redrawable = () -> reloadData(null);
    PropertyUtils.registerRedrawable(redrawable);
  }

  /**
   * Example: a 31-day month whose 1st is the last day of the week. Rows start at the week start
   * six days before the 1st, then on days 2, 9, 16, 23 and 30. The next start, day 37, is in the
   * following month, so there are 6 rows. The loop caps the count at 7.
   */
  private void rebuildSubViews() {
    getChildren().clear();
    Calendar nowCal = viewContext.database.createCalendarAt(startDateHolder.get());
    int displayedMonth = nowCal.get(Calendar.MONTH);
    nowCal.set(Calendar.DAY_OF_MONTH, 1);
    // Moves to the first day of the week that contains the first day of the month.
    final Date firstWeekStart = viewContext.database.getWeekStart(nowCal.getTime());
    nowCal.setTime(firstWeekStart);
    // Recorded so reloadData can detect a month change by comparing week starts.
    firstDisplayedDate = firstWeekStart;

    for (int i = 0; i < 7; i++) {
      MonthViewSubViewWithOverlay subView = new MonthViewSubViewWithOverlay(viewContext,
          parentPane);
      subView.setCalendarData(viewContext.database);
      subView.setCalendarActionsManager(viewContext.actions);
      subView.setStartDate(new SimpleObjectProperty<>(nowCal.getTime()));
      subView.setDisplayedMonth(new SimpleIntegerProperty(displayedMonth));

      // Zero minimum and preferred heights leave the row heights to the parent layout rather than
      // to the rows' content.
      subView.setMinHeight(0);
      subView.setPrefHeight(0);
      subView.setSelectedDayProperty(viewContext.actions.selectedDayProperty());
      getChildren().add(subView);
      nowCal.add(Calendar.DAY_OF_MONTH, 7);
      // Only the month field is compared: a row is added only while its start lies in the
      // displayed month, the first row excepted.
      if (nowCal.get(Calendar.MONTH) != displayedMonth) {
        break;
      }
    }
  }

  @Override
  public double computeMinHeight(double width) {
    return 0;
  }

  /**
   * Recomputes the week start of the 1st of startDate's month. If nothing was built yet, or that
   * week start differs, the rows are rebuilt and this call reloads nothing more. Otherwise each
   * row reloads with the filter, so a date change within the same month never rebuilds.
   */
  public void reloadData(TaskFilter[] taskFilter) {
    Calendar startOfMonth = viewContext.database.createCalendarAt(startDateHolder.get());
    startOfMonth.set(Calendar.DAY_OF_MONTH, 1);
    Date startOfMonthDate = startOfMonth.getTime();
    Date firstDateInCurrentMonth = viewContext.database.getWeekStart(startOfMonthDate);
    if (firstDisplayedDate == null || !firstDateInCurrentMonth.equals(firstDisplayedDate)) {
      // month has changed - recreate month view
      rebuildSubViews();
      return;
    }
    for (Node node : getChildren()) {
      if (node instanceof MonthViewSubViewWithOverlay) {
        MonthViewSubViewWithOverlay monthViewSubView = (MonthViewSubViewWithOverlay) node;
        monthViewSubView.reloadData(taskFilter);
      }
    }
  }

  public Date getStartDate() {
    return startDateHolder.get();
  }

  public ObjectProperty<Date> startDateProperty() {
    return startDateHolder;
  }
}
