/*
 * Builds one printable page per call showing seven days side by side in a grid. Row 0 holds
 * compact date headers, row 1 the text items of each day, and row 2 a timeline in column 0
 * followed by one hour layout per day. Each day's events are chosen and filtered the same way as
 * in the single-day printout. Each call moves the shared Calendar on by seven days and returns
 * null once its date is after the controller's end date, so a week that starts on the end date is
 * still printed.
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
import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.print.PageLayout;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

/**
 * Printout of a week.
 */

final class WeekPrintPane implements RegionSupplier {

	/**
	 * The calendar with the current date.
	 */
	private Calendar calendar;
	/**
	 * The page layout.
	 */
	private PageLayout pageLayout;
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
	 * Constructor.
	 * 
	 * @param printController The print controller.
	 * @param calendar The calendar with the current date.
	 * @param pageLayout The layout of the page.
	 * @param endHour The end hour.
	 * @param startHour The start hour.
	 */
	WeekPrintPane(PrintController printController, Calendar calendar, PageLayout pageLayout, int endHour, int startHour) {
		this.printController = printController;
		this.calendar = calendar;
		this.pageLayout = pageLayout;
		this.endHour = endHour;
		this.startHour = startHour;
	}

	@Override
	public Region getRegion() {
		if (calendar.getTime().after(printController.endDate.get())) {
			return null;
		} else {
			GridPane content = new GridPane();

			List<DayViewLayout> layouts = new ArrayList<>();

			// Column 0 has a fixed 50 pixels for the timeline. The rest of the printable width is
			// split over seven columns, doubled and truncated to int, e.g. (540 - 50) / 7 * 2 =
			// 140.
			content.getColumnConstraints().add(new ColumnConstraints(50.0));

			int widthPerColumn = (int)((pageLayout.getPrintableWidth() - 50.0) / 7 * 2.0);

			int hours = endHour - startHour;
			// The grid has not been laid out yet, so this first estimate uses its initial zero
			// height. The day layouts' hour ranges are built with it, and the layouts are switched
			// to the measured value further down.
			double hourHeight = (pageLayout.getPrintableHeight() - content.getHeight()) / hours * 2.0;
			SimpleDoubleProperty hourHeightProperty = new SimpleDoubleProperty(hourHeight);
			
			for (int day = 0; day < 7; day++) {
				content.getColumnConstraints().add(new ColumnConstraints(widthPerColumn));
				// Each column's date is the page's start date plus day days, and this one property
				// feeds both the header and that day's layout.
				SimpleObjectProperty<Date> dateProperty = new SimpleObjectProperty<>(printController.calendarContext.addDays(day, calendar.getTime()));

				DayHeaderDate header;
				header = new DayHeaderDate();
				
				header.setDateFont(Font.font("Helvetica", 16));
				header.setWeekdayFont(Font.font("Helvetica", 12));
				header.setCalendarData(printController.calendarContext);
				header.setDate(dateProperty);
				header.setManaged(true);
				header.setMinHeight(50.0);
				header.setCompactMode(true);
				header.setEmbeddedMode(true);
				header.setMaxWidth(Double.MAX_VALUE);
				content.getChildren().add(header);
				GridPane.setConstraints(header, day + 1, 0, 1, 1, HPos.LEFT, VPos.TOP);

				VBox alldayEventsPane = new VBox();
				content.getChildren().add(alldayEventsPane);
				GridPane.setConstraints(alldayEventsPane, day + 1, 1);

				DayViewLayout layout;
				layout = new DayViewLayout();
				DayViewHourRange startHourEndHour;
				startHourEndHour = new DayViewHourRange(layout, hourHeightProperty);
				startHourEndHour.startHour = startHour;
				startHourEndHour.endHour = endHour;
				layout.setStartHourEndHourListener(startHourEndHour);
				layout.setCalendarData(printController.calendarContext);
				layout.setDate(dateProperty, 0);

				layouts.add(layout);
				
				Date date = dateProperty.get();
				List<CalendarItem> filtered2;
				
				// The 'tasksdisplayday' setting picks the controller's events for the date or the
				// context's events for the day. The result goes through excludeTypedEvents with
				// the 'printcalendars' set and is cut to items visible within this day.
				boolean tasksDisplayDay = PropertyUtils.getBooleanPropertyOrDefault("tasksdisplayday", true);
				if (tasksDisplayDay) {
					List<CalendarItem> list = printController.getEventsForDate(date, false, false, false);
					filtered2 = printController.calendarContext.filterEventList(list, true);
				} else {
					filtered2 = new ArrayList<>(printController.calendarContext.filterEvents(printController.calendarContext.getEventsForDay(date), true));
				}

				List<? extends CalendarItem> simpleEvents = CalendarDataManager.excludeTypedEvents(filtered2, PropertyUtils.getIntegerSetProperty("printcalendars", ""));
				
				List<CalendarItem> filtered = EventDisplayHelper.filterVisibleInRange(simpleEvents, date, printController.calendarContext.addDays(1, date));

				boolean shadeallday = PropertyUtils.getBooleanPropertyOrDefault("weekbackgroundalldayeventsswitch", true);
				boolean shadeTimed = PropertyUtils.getBooleanPropertyOrDefault("weekbackgroundtimedeventsswitch", false);
				Font fontForAllDayEvents = PropertyUtils.getFontProperty("dayalldayfont", "13:0"); 
				Date end = printController.calendarContext.addDays(1, date);

				List<Node> items = new ArrayList<>();
				// Visible items become text views in row 1, while the simple events of the list
				// before range filtering go to the hour layout.
				for (CalendarItem event : filtered) {
					Node eventView = EventDisplayHelper.createTextItemView(event, printController.calendarContext, printController.programSettings.actions, date, end, fontForAllDayEvents, "iconsdisplayday", shadeallday, shadeTimed, PropertyUtils.getWeekIntegerPropertyOrDefault(null, "monthhours", 0), false, true, false, printController.programSettings.bundle, true, null, false, DialogUtils.toColor(PropertyUtils.getColorProperty("colordaytext", -1)), new DescriptionStyle(0), null, printController.programSettings);
					items.add(eventView);
				}
				
				List<SimpleEvent> simpleSimpleEvents = EventDisplayHelper.filterSimpleEvents(simpleEvents);

				layout.setEvents(simpleSimpleEvents, printController.programSettings.actions, printController.programSettings);
				alldayEventsPane.getChildren().setAll(items);
				
				
			}
			
			// Applying CSS and laying out inside a Group measures the headers and item rows. The
			// timeline and hour layouts are added only afterwards, so their height is not counted.
			Group applyCssGroup = new Group();
			applyCssGroup.getChildren().add(content);
			
			applyCssGroup.applyCss();
			applyCssGroup.layout();
			
			// For example, printable height 700, a measured grid of 120 and 10 hours give (700 -
			// 120) / 10 * 2 = 116.
			double timelineHourHeight = (pageLayout.getPrintableHeight() - content.getHeight()) / hours * 2.0;
			SimpleDoubleProperty timelineHourHeightProperty = new SimpleDoubleProperty(timelineHourHeight);

			TimelineView timelineView = new TimelineView();
			// The timeline gets its own hour range, bound to the measured property.
			DayViewHourRange startHourEndHour = new DayViewHourRange(timelineView, timelineHourHeightProperty);
			startHourEndHour.startHour = startHour;
			startHourEndHour.endHour = endHour;
			
			timelineView.setStartHourEndHourListener(startHourEndHour);
			timelineView.setHourHeightProperty(timelineHourHeightProperty);
			timelineView.setMinWidth(50.0);
			timelineView.setFont(Font.font("Helvetica"));
			content.getChildren().add(timelineView);
			GridPane.setConstraints(timelineView, 0, 2);						

			// Each day layout is switched to the measured hour height before it is placed in row 2
			// under its header's column, so all columns share one scale with the timeline.
			for (int i = 0; i < layouts.size(); i++) {
				DayViewLayout layout = layouts.get(i);
				layout.setHourHeightProperty(timelineHourHeightProperty);
				content.getChildren().add(layout);
				GridPane.setConstraints(layout, i + 1, 2);
			}			
			
			content.setStyle("-fx-border-color:black;-fx-border-width:1;-fx-border-insets:1;-fx-padding:1;");
			
			// The week moves on only after the page is built, so all dates above refer to this
			// week.
			calendar.add(Calendar.DAY_OF_MONTH, 7);
			
			return content;
		}
	}
	
}
