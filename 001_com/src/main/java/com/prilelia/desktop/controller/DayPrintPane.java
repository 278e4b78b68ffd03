/*
 * Builds one printable page for a single day: a date header, a pane of text views for the day's
 * visible items, and below them a timeline beside an hour layout for the chosen hour range. The
 * hour height starts as an estimate and is recomputed after a CSS and layout pass has measured the
 * header and item pane, so the hours fill the remaining printable height. Each call to getRegion
 * moves the shared Calendar on by one day and returns null once the date is after the controller's
 * end date.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.RegionSupplier;
import com.prilelia.desktop.model.CalendarItem;
import com.prilelia.desktop.model.EventDisplayHelper;
import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.DescriptionStyle;
import com.prilelia.desktop.view.day.DayHeaderDate;
import com.prilelia.desktop.view.day.DayViewHourRange;
import com.prilelia.desktop.view.day.DayViewLayout;
import com.prilelia.desktop.view.day.TimelineView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Pos;
import javafx.print.PageLayout;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

/**
 * The pane with the day to be printed.
 */
final class DayPrintPane implements RegionSupplier {

	/**
	 * The date to print.
	 */
	private Calendar calendar;
	/**
	 * The end hour.
	 */
	private int endHour;
	/**
	 * The start hour.
	 */
	private int startHour;
	/**
	 * The print controller.
	 */
	private PrintController printController;
	/**
	 * The page layout.
	 */
	private PageLayout pageLayout;

	/**
	 * Constructor.
	 * 
	 * @param printController The print controller.
	 * @param calendar The calendar.
	 * @param endHour The end hour.
	 * @param startHour The start hour.
	 * @param pageLayout The page layout.
	 */
	DayPrintPane(PrintController printController, Calendar calendar, int endHour, int startHour, PageLayout pageLayout) {
		// The Calendar reference is stored as given, so the day advance in getRegion also changes
		// the caller's object.
		super();
		this.printController = printController;
		this.calendar = calendar;
		this.endHour = endHour;
		this.startHour = startHour;
		this.pageLayout = pageLayout;
	}

	@Override
	public Region getRegion() {
		// This uses after, so a date equal to the end date still gets a page; null tells the
		// caller there are no more pages.
		if (calendar.getTime().after(printController.endDate.get())) {
			return null;
		} else {
			VBox vBox = new VBox();

			SimpleObjectProperty<Date> dateProperty = new SimpleObjectProperty(calendar.getTime());
			
			DayHeaderDate header;
			header = new DayHeaderDate();
			header.setCalendarData(printController.calendarContext);
			header.setDate(dateProperty);
			header.setManaged(true);
			header.setMinHeight(50.0);
			header.setEmbeddedMode(false);
			header.setMaxWidth(Double.MAX_VALUE);
			vBox.getChildren().add(header);

			VBox alldayEventsPane = new VBox();
			vBox.getChildren().add(alldayEventsPane);

			// The new VBox has not been laid out yet and reports zero height, so this first
			// estimate is printable height / hours * 2, e.g. 700 / 10 * 2 = 140.
			int hours = endHour - startHour;
			double hourHeight = (pageLayout.getPrintableHeight() - vBox.getHeight()) / hours * 2.0;
			SimpleDoubleProperty hourHeightProperty = new SimpleDoubleProperty(hourHeight);
			
			DayViewLayout layout = new DayViewLayout();
			DayViewHourRange startHourEndHour;
			startHourEndHour = new DayViewHourRange(layout, hourHeightProperty);
			startHourEndHour.startHour = startHour;
			startHourEndHour.endHour = endHour;
			layout.setStartHourEndHourListener(startHourEndHour);
			layout.setCalendarData(printController.calendarContext);
			layout.setDate(dateProperty, 0);
			
			
			List<CalendarItem> filtered2;
			// The 'tasksdisplayday' setting picks the source: the controller's events for the
			// date, or the context's events for the day. Either list is filtered, passed through
			// excludeTypedEvents with the 'printcalendars' set, then cut to items visible from
			// this date to one day later.
			boolean tasksDisplayDay = PropertyUtils.getBooleanPropertyOrDefault("tasksdisplayday", true);
			if (tasksDisplayDay) {
				List<CalendarItem> list = printController.getEventsForDate(calendar.getTime(), false, false, false);
				filtered2 = printController.calendarContext.filterEventList(list, true);
			} else {
				filtered2 = new ArrayList<>(printController.calendarContext.filterEvents(printController.calendarContext.getEventsForDay(calendar.getTime()), true));
			}
			List<? extends CalendarItem> simpleEvents = CalendarDataManager.excludeTypedEvents(filtered2, PropertyUtils.getIntegerSetProperty("printcalendars", ""));
			List<CalendarItem> filtered = EventDisplayHelper.filterVisibleInRange(simpleEvents, calendar.getTime(), printController.calendarContext.addDays(1, calendar.getTime()));

			
			boolean shadeallday = PropertyUtils.getBooleanPropertyOrDefault("weekbackgroundalldayeventsswitch", true);
			boolean shadeTimed = PropertyUtils.getBooleanPropertyOrDefault("weekbackgroundtimedeventsswitch", false);
			Font fontForAllDayEvents = PropertyUtils.getFontProperty("dayalldayfont", "13:0"); 
			Date end = printController.calendarContext.addDays(1, calendar.getTime());

			List<Node> items = new ArrayList<>();
			// Each visible item becomes a text view for the pane above the timeline, while the
			// simple events of the list before range filtering go to the hour layout.
			for (CalendarItem event : filtered) {
				Node eventView = EventDisplayHelper.createTextItemView(event, printController.calendarContext, printController.programSettings.actions, calendar.getTime(), end, fontForAllDayEvents, "iconsdisplayday", shadeallday, shadeTimed, PropertyUtils.getWeekIntegerPropertyOrDefault(null, "monthhours", 0), false, true, false, printController.programSettings.bundle, true, null, false, DialogUtils.toColor(PropertyUtils.getColorProperty("colordaytext", -1)), new DescriptionStyle(0), null, printController.programSettings);
				items.add(eventView);
			}

			List<SimpleEvent> simpleSimpleEvents = EventDisplayHelper.filterSimpleEvents(simpleEvents);
			layout.setEvents(simpleSimpleEvents, printController.programSettings.actions, printController.programSettings);
			
			alldayEventsPane.getChildren().setAll(items);
			
			// Placing the box in a Group and running applyCss and layout forces a measuring pass.
			// The timeline is added only afterwards, so its height is not counted.
			Group applyCssGroup = new Group();
			applyCssGroup.getChildren().add(vBox);
			
			applyCssGroup.applyCss();
			applyCssGroup.layout();
			// The one property object is shared by the hour range, the layout and the timeline.
			// For example, printable height 700, a measured box of 100 and 10 hours give (1400 -
			// 100) / 10 = 130.
			hourHeightProperty.set((pageLayout.getPrintableHeight() * 2.0 - vBox.getHeight()) / hours);
			
			HBox timelinePane = new HBox();
			TimelineView timelineView;
			timelineView = new TimelineView();
			
			timelineView.setStartHourEndHourListener(startHourEndHour);
			timelineView.setHourHeightProperty(hourHeightProperty);
			timelineView.setMinWidth(50.0);
			timelineView.setFont(Font.font("Helvetica"));
			timelinePane.getChildren().add(timelineView);
			layout.setHourHeightProperty(hourHeightProperty);
			timelinePane.getChildren().add(layout);
			timelinePane.setAlignment(Pos.TOP_LEFT);
			HBox.setHgrow(layout, Priority.ALWAYS);
			
			vBox.getChildren().add(timelinePane);
			VBox.setVgrow(timelinePane, Priority.ALWAYS);
			
			// The day moves on only after the page is built, so the header and event queries above
			// use the current day.
			calendar.add(Calendar.DATE, 1);
			
			return vBox;
		}
	}
	
	
}
