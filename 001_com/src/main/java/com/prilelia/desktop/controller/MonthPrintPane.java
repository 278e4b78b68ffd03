/*
 * Builds one printable page per call: a month title above a bordered column of week rows, starting
 * with the week that contains the first of the month. Each call moves the shared start Calendar on
 * by 1 plus the 'printmonthweeks' setting in months. It returns null once that date is no longer
 * before the controller's end date. The month Calendar serves as scratch space for date arithmetic
 * and is overwritten on every call.
 */
package com.prilelia.desktop.controller;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.foundation.RegionSupplier;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.EqualSizesLayout;
import com.prilelia.desktop.view.month.MonthViewSubViewWithOverlay;
import com.prilelia.desktop.view.month.PrintMonthViewSubViewWithOverlay;

import java.util.Calendar;
import java.util.Date;

import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Orientation;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

/**
 * Printout of a month.
 */
final class MonthPrintPane implements RegionSupplier {

	/**
	 * The date of the month to print, advanced after each page.
	 */
	private Calendar startCalendar;
	/**
	 * The calendar for the month.
	 */
	private Calendar monthCalendar;
	/**
	 * The print controller.
	 */
	private PrintController printController;

	/**
	 * Constructor.
	 * 
	 * @param printController The print controller.
	 * @param startCalendar The start date of the month.
	 * @param monthCalendar The current month.
	 */
	MonthPrintPane(PrintController printController, Calendar startCalendar, Calendar monthCalendar) {
		this.printController = printController;
		this.startCalendar = startCalendar;
		this.monthCalendar = monthCalendar;
	}

	@Override
	public Region getRegion() {
		// This uses before, so a start date equal to the end date gets no page.
		if (!startCalendar.getTime().before(printController.endDate.get())) {
			return null;
		} else {

			monthCalendar.setTime(startCalendar.getTime());
			monthCalendar.set(Calendar.DAY_OF_MONTH, 1);
			Pane gridPane = new EqualSizesLayout(Orientation.VERTICAL);

			int months = PropertyUtils.getIntegerProperty("printmonthweeks", 0);

			Date startWeek = printController.calendarContext.getWeekStart(monthCalendar.getTime());
			Calendar limitCalendar = printController.calendarContext.getCalendar();
			limitCalendar.setTime(startCalendar.getTime());
			// The loop stops at the first week start whose month field equals the limit month,
			// with at most 5 * months + 7 rows. For example, with the setting 0 and a March page,
			// rows are added until a week begins in April, up to seven.
			limitCalendar.add(Calendar.MONTH, 1 + months);
			for (int i = 0; i < 5 * months + 7; i++) {
				MonthViewSubViewWithOverlay view;
				view = new PrintMonthViewSubViewWithOverlay(printController.programSettings, null, printController.events);
				
				view.setStartDate(new SimpleObjectProperty<>(startWeek));

				gridPane.getChildren().add(view);

				startWeek = printController.calendarContext.addDays(7, startWeek);
				
				monthCalendar.setTime(startWeek);
				if (monthCalendar.get(Calendar.MONTH) == limitCalendar.get(Calendar.MONTH)) {
					break;
				}
			}
			
			gridPane.setStyle("-fx-border-color:black;-fx-border-width:1;-fx-border-insets:1;-fx-padding:1;");
			
			// The title is formatted before the advance below, so it names the month being
			// printed.
			Label label = new Label(printController.calendarContext.createDateFormat("MMMM yyyy", new ConvertTranslations()).format(startCalendar.getTime()));
			label.setFont(Font.font(24));
			
			VBox vBox = new VBox(label, gridPane);
			VBox.setVgrow(gridPane, Priority.ALWAYS);
			
			startCalendar.add(Calendar.MONTH, 1 + months);
			
			// Pauses two seconds before the page is returned.
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			
			return vBox;
		}
	}
	
}
