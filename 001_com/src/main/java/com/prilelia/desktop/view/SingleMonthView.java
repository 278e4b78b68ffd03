/*
 * Shows one month whose start is snapped to the first day of its month, with arrow labels in the
 * header to step backward and forward. Changes arrive through the shared start-date property, the
 * header arrows and calendar data events. A change to the header font setting triggers redraw,
 * which rebuilds the header and reloads the days.
 */
package com.prilelia.desktop.view;

import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.model.db.NodeColorBinding;
import com.prilelia.desktop.persistency.CalendarDataListener;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.Redrawable;
import com.prilelia.desktop.view.modularlayout.LayoutContext;
import com.prilelia.desktop.view.modularlayout.ModuleContent;
import com.prilelia.desktop.view.year.YearViewsSubViewSingleMonth;

import java.util.Calendar;
import java.util.Date;

import javafx.beans.property.ObjectProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.text.Font;

/**
 * Displays a single month.
 */
public class SingleMonthView extends YearViewsSubViewSingleMonth implements Redrawable, ModuleContent {
	protected CalendarActionsManager actionsManager2;
	private final CalendarDataListener dataListener;
	private NodeColorBinding baseSettings;
	private ObjectProperty<Date> startDateProperty;

	public SingleMonthView(LayoutContext layoutContext, ObjectProperty<Date> startDateProperty, NodeColorBinding baseSettings) {
		super(layoutContext);
		this.startDateProperty = startDateProperty;
		// calendarData must be set before alignStartToMonth below, which reads its calendar.
		calendarData = layoutContext.database;
		actionsManager2 = layoutContext.actions;
		this.baseSettings = baseSettings;
		baseSettings.bindNode(this);

		getStyleClass().add("year-single-month");

		startDateProperty.addListener((ov, oldValue, newValue) -> alignStartToMonth(newValue));

		alignStartToMonth(startDateProperty.get());

		dataListener = new CalendarDataListenerImpl(this);
		calendarData.addListener(dataListener);

		PropertyUtils.registerRedrawableForKeys(this, "smallmonthfontheader");
	}

	/**
	 * Only the day of month is set to 1, so the time of day is kept; for example, 17 March 14:30
	 * becomes 1 March 14:30.
	 */
	private void alignStartToMonth(Date value) {
		Calendar cal = calendarData.getCalendar();
		cal.setTime(value);
		cal.set(Calendar.DATE, 1);
		setStartDate(cal.getTime(), startDateProperty);
	}

	@Override
	public String getSettingsString() {
		return null;
	}

	@Override
	public String getNodeName(LayoutContext layoutContext) {
		return layoutContext.bundle.getString("month");
	}

	@Override
	public NodeColorBinding getBaseSettings() {
		return baseSettings;
	}

	@Override
	public void onDayClicked(Date date) {
		actionsManager2.navigateToDate(date, true);
	}

	/**
	 * Set each time createHeader runs, so it refers to the latest header built; the floating
	 * subclass attaches its click handler to it.
	 */
	protected Region headerRegion;

	@Override
	public Region createHeader() {
		//Make buttons with arrow to adjust month
		HBox box = new HBox();
		box.setAlignment(Pos.CENTER);

		Label prevButton = new Label("<");
		prevButton.getStyleClass().setAll("year-single-month-header-arrow");
		prevButton.setOnMouseClicked(e -> {
			shiftMonth(-1);
		});
		// The font key matches the one registered for redraw in the constructor, so changing it
		// rebuilds the header with the new font.
		Font font = PropertyUtils.getFontProperty("smallmonthfontheader", "24:0");
		prevButton.setFont(font);
		box.getChildren().add(prevButton);

		headerRegion = super.createHeader();
		headerRegion.setPadding(Insets.EMPTY);
		// Only direct Label children of the inherited header are restyled.
		headerRegion.getChildrenUnmodifiable().forEach(node -> {
			if (node instanceof Label) {
				Label label = (Label)node;
				label.getStyleClass().setAll("year-single-month-header-month");
				label.setFont(font);
			}
		});
		box.getChildren().add(headerRegion);

		Label nextButton = new Label(">");
		nextButton.getStyleClass().add("year-single-month-header-arrow");
		nextButton.setOnMouseClicked(e -> {
			shiftMonth(1);
		});
		nextButton.setFont(font);
		box.getChildren().add(nextButton);

		// Lets the month label take the spare width, keeping the arrows at the outer edges.
		HBox.setHgrow(headerRegion, Priority.ALWAYS);

		return box;
	}

	private void shiftMonth(int val) {
		Calendar cal = calendarData.getCalendar();
		cal.setTime(getStartDate());
		// Calendar.add rolls the year over; for example, January with -1 gives December of the
		// previous year.
		cal.add(Calendar.MONTH, val);
		setStartDate(cal.getTime(), startDateProperty);
	}

	@Override
	public void redraw() {
		//add header again
		getChildren().set(0, createHeader());
		reloadData();
	}
}
