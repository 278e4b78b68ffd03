/*
 * Shows a one-month calendar in its own always-on-top window. It can be dragged by pressing
 * anywhere on the view and changes style on a right click. The constructor adds drag,
 * style-toggle, today-button and header handlers to the inherited month view, and
 * showFloatingMonthStage builds the stage and scene around a new instance. The static utilityStyle
 * and floatMonthStage fields are shared by every instance: a right click flips the style, hides
 * the current stage and calls showFloatingMonthStage again.
 */
package com.prilelia.desktop.view;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.foundation.CalendarActionsManager.ViewType;
import com.prilelia.desktop.foundation.CalendarViewTypes;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.model.db.NodeColorBinding;
import com.prilelia.desktop.network.NewEventData;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.util.Date;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextBoundsType;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.jetbrains.annotations.NotNull;

/**
 * Displays a single month.
 */
public class SingleMonthFloatingView extends SingleMonthView {
	private double dragOffsetX;
	private double dragOffsetY;

	public SingleMonthFloatingView(CalendarDataManager calendarData,
								   CalendarActionsManager actionsManager,
								   ObjectProperty<Date> startDateProperty,
								   NodeColorBinding baseSettings,
								   LayoutContext layoutContext) {
		super(layoutContext, startDateProperty, baseSettings);

		daysPane.setMinHeight(100.0);

		getStyleClass().add("year-single-month-floating");

		setOnMousePressed(e -> {
			// Stores the pointer's offset from the window corner. For example, pressing at screen
			// x 420 on a window at x 400 stores 20, so dragging to x 500 then places the window at
			// 480 instead of jumping under the cursor.
			dragOffsetX = e.getScreenX()-daysPane.getScene().getWindow().getX();
			dragOffsetY = e.getScreenY()-daysPane.getScene().getWindow().getY();
		});

		setOnMouseDragged(e -> {
			if (e.getButton() == MouseButton.PRIMARY) {
				daysPane.getScene().getWindow().setX(e.getScreenX()-dragOffsetX);
				daysPane.getScene().getWindow().setY(e.getScreenY()-dragOffsetY);
				e.consume();
			}
		});

		setOnMouseClicked(e -> {
			if (e.getButton() == MouseButton.SECONDARY) {
				Stage stage = (Stage) daysPane.getScene().getWindow();
				stage.hide();
				// A stage's style cannot change once it has been shown, so the old window is
				// hidden and a new stage is built with the other style. The stored property is the
				// inverse flag and is true when the transparent style is chosen.
				utilityStyle = !utilityStyle;
				PropertyUtils.setBooleanProperty("monthfloatpopupstagetransp", !utilityStyle);
				showFloatingMonthStage(calendarData, actionsManager, startDateProperty, baseSettings, layoutContext, utilityStyle ? StageStyle.UTILITY : StageStyle.TRANSPARENT);
			}
		});

		Button todayButton = new Button(layoutContext.bundle.getString("today"));
		// The button's action also fires on each click of a double click, so a double click
		// selects today as well as opening a new event.
		todayButton.setOnMouseClicked(e -> {
			if (e.getClickCount() == 2) {
				actionsManager.createEvent(null, new NewEventData());
			}
		});
		todayButton.setOnAction(e -> {
			// this.calendarData is the inherited field set by the superclass constructor, not the
			// constructor parameter of the same name.
			onDayClicked(this.calendarData.getTodayStart());
		});

		HBox titleBox = new HBox(5,
				todayButton,
				new Label(calendarData.createDateFormat("EEE", new ConvertTranslations()).format(calendarData.getNow())), new Label(calendarData.getDateFormat().format(calendarData.getNow())));
		titleBox.setAlignment(Pos.BASELINE_LEFT);

		getChildren().add(titleBox);

		headerRegion.setOnMouseClicked(
				e -> {
					// One click opens the month view at this view's start month; any higher click
					// count opens it at today.
					if (e.getClickCount() == 1) {
						actionsManager.switchView(calendarData.adjustDate(getStartDate()), ViewType.MONTH);
					} else {
						actionsManager.switchView(calendarData.adjustDate(calendarData.getTodayStart()), ViewType.MONTH);
					}
				}
		);
	}

	@Override
	public final void onDayClicked(Date date) {
		// A stored index of 0 just goes to the date; any other index n picks view type n-1 from
		// CalendarViewTypes, so 1 selects its first entry.
		int index = PropertyUtils.getIntegerProperty("monthfloatview", 0);
		if (index == 0) {
			actionsManager2.goToDate(date);
		} else {
			actionsManager2.switchView(date, CalendarViewTypes.values()[index-1].getViewType());
		}
		// Queued to run after the current event handling, so the selected date is set after the
		// navigation above.
		Platform.runLater(() -> actionsManager2.selectedDateProperty().set(date));
	}

	@Override
	public final Region createHeader() {
		Region header = super.createHeader();
		DialogUtils.applyTheme(yearLabel, false);
		return header;
	}

	@Override
	public final boolean isHighlightCalendarViewDays() {
		return false;
	}

	//Text is put in a centered container
	@NotNull
	@Override
	public final Region createCenteredDayLabel(String text) {
		Text dayText = new Text(text);
		// Visual bounds make the StackPane center the drawn glyphs rather than the full line box
		// with its ascent and descent.
		dayText.setBoundsType(TextBoundsType.VISUAL);
		StackPane pane = new StackPane(dayText);
		pane.setMaxWidth(Double.MAX_VALUE);
		pane.setMaxHeight(Double.MAX_VALUE);
		pane.setAlignment(Pos.CENTER);
		return pane;
	}

	public static boolean utilityStyle;
	public static Stage floatMonthStage;

	public static void showFloatingMonthStage(final CalendarDataManager calendarData, final CalendarActionsManager actionsManager,
											  final ObjectProperty<Date> startDateProperty,
											  final NodeColorBinding baseSettings,
											  final LayoutContext layoutContext,
											  StageStyle style) {
		utilityStyle = style == StageStyle.UTILITY;
		floatMonthStage = new Stage(style);
		floatMonthStage.initOwner(null);
		floatMonthStage.setTitle(layoutContext.bundle.getString("month"));
		Scene scene = new Scene(new SingleMonthFloatingView(calendarData, actionsManager, startDateProperty, new NodeColorBinding(), layoutContext), 300, 200);
		// Fill alpha is (10 - monthfloatwindowtransp) / 10, so the default 5 gives 0.5, 10 gives a
		// fully clear background and 0 an opaque one.
		scene.setFill(new Color(1.0, 1.0, 1.0, ((float) (10-PropertyUtils.getIntegerProperty("monthfloatwindowtransp", 5)) / 10.0)));
		DialogUtils.styleScene(scene);
		floatMonthStage.setScene(scene);
		PropertyUtils.bindStageBounds(floatMonthStage, "monthfloatpopupstage", "-1;-1;300;200", 50, 50, false);
		// Only a user close request clears monthfloatwindow; hiding the stage from code, as the
		// right-click toggle does, leaves it set.
		floatMonthStage.setOnCloseRequest(e -> PropertyUtils.setBooleanProperty("monthfloatwindow", false));
		floatMonthStage.setFullScreen(false);
		floatMonthStage.show();
		floatMonthStage.setAlwaysOnTop(true);
	}
}
