package com.prilelia.desktop.view.month;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.model.EventDisplayHelper;
import com.prilelia.desktop.network.NewEventData;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.DescriptionStyle;
import com.prilelia.desktop.view.agenda.AgendaViewsSubViewSingleDay;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.jetbrains.annotations.NotNull;

/**
 * The header of the single-day month view.
 */
public class MonthViewsSubViewSingleDayHeader extends HBox {

  /** The date label. */
  private final Label dateLabel;

  /** The weekday label. */
  private final Label weekdayLabel;

  /** The label displaying the day of the year. */
  private final Label dayOfYearLabel;

  /** The week number label. */
  private final Label weekNumberLabel;

  /** The start date. */
  private Date date;

  /** The layout context. */
  private LayoutContext layoutContext;

  /** The styles to use. */
  private MonthViewStyleSource settings;

  /** The formatter to use for the label. */
  private MonthDayLabelFormat formatter;

  /** The factor the width gets multiplied by when creating the pop-out. */
  private float widthFactor = 2;

  public MonthViewsSubViewSingleDayHeader(final LayoutContext layoutContext, final MonthViewStyleSource settings) {
    // The defaults are the standard label format and a width factor of 2.
    this(layoutContext, settings, new DefaultMonthDayLabelFormat(), 2);
  }

  /**
   * The constructor defining the formatter and width factor.
   */
  public MonthViewsSubViewSingleDayHeader(final LayoutContext layoutContext, final MonthViewStyleSource settings, final MonthDayLabelFormat formatter, final float widthFactor) {
    this.layoutContext = layoutContext;
    this.settings = settings;
    this.formatter = formatter;
    this.widthFactor = widthFactor;

    setAlignment(Pos.CENTER_LEFT);
    getStyleClass().add("month-header");
    setPadding(new Insets(1, 2, 1, 2));

    // Create date label
    dateLabel = new Label();
    dateLabel.setFont(PropertyUtils.getFontProperty("monthdatefont", "16:0"));
    getChildren().add(dateLabel);

    // Create weekday label
    weekdayLabel = new Label();
    weekdayLabel.setFont(PropertyUtils.getFontProperty("monthweekdayfont", "11:0"));
    weekdayLabel.setPadding(new Insets(0, 0, 0, 5));
    getChildren().add(weekdayLabel);

    // Day of year label
    dayOfYearLabel = new Label();
    dayOfYearLabel.getStyleClass().add("dayofyear");
    HBox.setHgrow(dayOfYearLabel, Priority.ALWAYS);
    final BorderPane borderPane = new BorderPane();
    getChildren().add(borderPane);
    borderPane.setCenter(dayOfYearLabel);

    // Add pop up view
    final EventHandler<MouseEvent> eventHandler = new EventHandler<MouseEvent>() {
      @Override
      public void handle(final MouseEvent event) {
        if (event.getButton() == MouseButton.PRIMARY) {
          // The popup width is the header width times widthFactor. For example, 120 * 2 = 240.
          showDayPopup(layoutContext, dateLabel.getScene().getWindow(), date, getWidth() * widthFactor, MonthViewsSubViewSingleDayHeader.this, settings.isShowNothing());
        }
      }
    };

    dateLabel.setOnMouseClicked(eventHandler);
    weekdayLabel.setOnMouseClicked(eventHandler);


    // The border pane takes the spare width, which pushes the week number label to the right end.
    HBox.setHgrow(borderPane, Priority.ALWAYS);

    // Add week number label
    weekNumberLabel = new Label();
    getChildren().add(weekNumberLabel);
    weekNumberLabel.setOnMouseClicked(event -> {
      // The click is consumed so it creates an all-day event on this date without passing on.
      layoutContext.actions.createEvent(null, new NewEventData().setStartDate(date).setAllDay(true));
      event.consume();
    });
  }

  /**
   * Shows the day pop up view.
   *
   * @param width the width of the pop up
   * @param originNode the node to open at
   * @param limitedLines selects the description display style of the pop up
   */
  public static void showDayPopup(final LayoutContext layoutContext, final Window window, final Date date, final double width, final Region originNode, final boolean limitedLines) {
    final ScrollPane scrollPane = new ScrollPane();
    scrollPane.setFitToWidth(true);
    scrollPane.setFitToHeight(true);
    scrollPane.setPrefWidth(width);
    scrollPane.getStyleClass().add("my-popup-scrollpane");
    scrollPane.setOpacity(0);

    // Create stack pane
    final StackPane stack = new StackPane(scrollPane);

    // Create AgendaViewsSubViewSingleDay
    final AgendaViewsSubViewSingleDay agendaSingleDay = createAgendaViewsSubViewSingleDayForPopUp(layoutContext, date, stack);

    // When true, descriptions use unlimited lines with the popup font and color. The font falls
    // back to "weekfont", then to "13:0". Otherwise the lines collapse.
    if (limitedLines) {
      final DescriptionStyle unlimitedLines = DescriptionStyle.getUnlimitedLines();
      unlimitedLines.setFont(PropertyUtils.getFontProperty("weekpopupdescfont", PropertyUtils.getPropertyOrDefault("weekfont", "13:0")));
      unlimitedLines.setColor(PropertyUtils.getColorProperty("weekpopupdesccol", 0x000000));
      agendaSingleDay.descriptionDisplayOptions = unlimitedLines;
    } else {
      agendaSingleDay.descriptionDisplayOptions = DescriptionStyle.getCollapsedLines();
    }
    agendaSingleDay.popoutIconImageView.setImage(EventDisplayHelper.loadIconImage("separatewindow.png"));

    // Accepting every transfer mode lets drags end on the popup's agenda.
    agendaSingleDay.setOnDragOver(event -> {
      // Accept all transfer modes
      event.acceptTransferModes(TransferMode.ANY);
      event.consume();
    });


    scrollPane.setContent(agendaSingleDay);
    scrollPane.setPrefHeight(agendaSingleDay.prefHeight(width) + 150);

    // Create a pop up
    final Popup popup = new Popup();

    // Add agenda view as content
    stack.getStyleClass().add("month-popup-background");
    popup.getContent().add(stack);
    // The popup closes when focus or a click goes elsewhere.
    popup.setAutoHide(true);

    // Show the view
    final Point2D location = originNode.localToScreen(0, 0);
    // The popup is centered over the origin and shifted 20 left and up. For example, x=500, origin
    // 120 and width 240 give 500 - 60 - 20 = 420.
    popup.setX(location.getX() - (width - originNode.getWidth()) / 2 - 20);
    popup.setWidth(width);
    popup.setY(location.getY() - 20);
    popup.show(window);

    agendaSingleDay.popoutIconImageView.setOnMouseClicked(event -> {
      // Only a single primary click detaches the popup into a stage. The stage takes the popup's
      // position and size.
      if (event.getClickCount() == 1 && event.getButton() == MouseButton.PRIMARY) {
        // Create a new stage
        final Stage stage = new Stage();
        stage.initOwner(window);
        stage.setTitle(EventDisplayHelper.formatDateWithWeekday(layoutContext.database, date));

        // Remove stack from popup and create a new scene with it
        popup.hide();
        popup.getContent().remove(stack);
        stage.setScene(new Scene(stack));

        // Width, height and location
        stage.setX(popup.getX());
        stage.setY(popup.getY());
        stage.setWidth(popup.getWidth());
        stage.setHeight(popup.getHeight());

        // Show
        stage.show();
      }
    });

    // Adjust the scroll pane height to the content and resize the pop up
    Platform.runLater(() -> Platform.runLater(() -> {
      scrollPane.setPrefHeight(agendaSingleDay.prefHeight(width) + 50);
      popup.sizeToScene();
    }));

    DialogUtils.prepareNode(scrollPane);
  }

  @NotNull
  public static AgendaViewsSubViewSingleDay createAgendaViewsSubViewSingleDayForPopUp(final LayoutContext layoutContext, final Date date, final Pane scrollPane) {
    final AgendaViewsSubViewSingleDay agendaSingleDay = new AgendaViewsSubViewSingleDay(layoutContext, scrollPane, new MonthAgendaViewAdapter(layoutContext), false);
    agendaSingleDay.setStartDate(new SimpleObjectProperty<>(date));
    agendaSingleDay.setAutoReloadEvents(true);
    return agendaSingleDay;
  }


  /**
   * Sets the start date.
   *
   * @param startDate start date
   */
  public void setStartDate(final Date startDate) {
    this.date = startDate;
    final CalendarDataManager calendarData = layoutContext.database;

    final Calendar calendar = calendarData.createCalendarAt(startDate);
    final boolean isFirstDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH) == 1;
    final String dateListString = formatter.formatLabel(calendar, startDate, calendarData);
    final Color fontColor = isFirstDayOfMonth ? Color.WHITE : Color.color(0.2, 0.2, 0.2);
    // Set the label text
    dateLabel.setText(dateListString);

    // Whether to display the weekday label
    final boolean showWeekdayEachDayProperty = PropertyUtils.getBooleanPropertyOrDefault("monthweekdayeachday", false);
    DialogUtils.setNodeVisible(weekdayLabel, showWeekdayEachDayProperty);
    if (showWeekdayEachDayProperty) {
      // Get the date format
      final DateFormat dateFormat = calendarData.createDateFormat("EE", new ConvertTranslations());

      // Set the text
      weekdayLabel.setText(dateFormat.format(startDate));
    }

    // Set the color
    if (calendarData.isToday(startDate) && !settings.isDirty()) {
      dateLabel.textFillProperty().bind(settings.getBackgroundColor());
      weekdayLabel.textFillProperty().bind(settings.getBackgroundColor());
      weekNumberLabel.textFillProperty().bind(settings.getBackgroundColor());
    } else if (isFirstDayOfMonth && !settings.isDirty()) {
      // The property is unbound before setting, because a bound textFill cannot be set directly.
      dateLabel.textFillProperty().unbind();
      dateLabel.setTextFill(fontColor);
      weekdayLabel.textFillProperty().unbind();
      weekdayLabel.setTextFill(fontColor);
      weekNumberLabel.textFillProperty().unbind();
      weekNumberLabel.setTextFill(fontColor);
    } else {
      dateLabel.textFillProperty().bind(settings.getBorderColor());
      weekdayLabel.textFillProperty().bind(settings.getBorderColor());
      weekNumberLabel.textFillProperty().bind(settings.getBorderColor());
    }


    // Both classes are removed first so the label never carries both.
    weekNumberLabel.getStyleClass().removeAll("weeknr", "plussign");
    // The week number shows only when it differs from the previous day's, which is the first day
    // of a week. Other days show "+". For example, a Monday in week 6 after a Sunday in week 5
    // shows "6".
    if (formatter.isShowWeekNumbers() && calendarData.getWeekNumberOf(calendar) != calendarData.getWeekNumber(calendarData.addDays(-1, calendar.getTime()))) {
      // Set the week number
      weekNumberLabel.setText(String.valueOf(calendarData.getWeekNumberOf(calendar)));
      weekNumberLabel.getStyleClass().add("weeknr");
    } else {
      weekNumberLabel.setText("+");
      weekNumberLabel.getStyleClass().add("plussign");
    }

    // Show/hide the day of year label
    final boolean showDayOfYear = formatter.isShowYear();
    DialogUtils.setNodeVisible(dayOfYearLabel, showDayOfYear);
    if (showDayOfYear) {
      final Calendar cal = calendarData.getCalendar();
      cal.setTime(startDate);
      // This shows the day of the year, for example 32 for Feb 1.
      dayOfYearLabel.setText(String.valueOf(cal.get(Calendar.DAY_OF_YEAR)));
    }
    
    // Mark as first day
    DialogUtils.toggleStyleClass(isFirstDayOfMonth, "first-day-of-month", MonthViewsSubViewSingleDayHeader.this);

  }
}
