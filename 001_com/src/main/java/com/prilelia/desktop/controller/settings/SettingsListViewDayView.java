/*
 * Builds the settings panel for the day and week views as one vertical list of rows, where most
 * rows are controls bound to a named preference key with a default value. The constructor adds
 * section headers, headings and controls to the inherited paneRows, and the order of these calls
 * is the order they appear on screen. Grouped options use addCheckBoxWithSubItems, which fills a
 * sub-pane under a persistent boolean. A redrawable registered for the "landdays" key shows or
 * hides the skip-weekends row, and the task rows are added only when the network service reports a
 * visible account.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.foundation.ContactTextUtils;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.persistency.PersistentBooleanProperty;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.Redrawable;
import com.prilelia.desktop.view.custom.BasePaneRowsVBox;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.text.SimpleDateFormat;
import java.util.Arrays;

import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class SettingsListViewDayView extends BasePaneRowsVBox {
	/**
	 * Visibility callback for the skip-weekends row. It is assigned once in the constructor, run
	 * once there, and registered with PropertyUtils for "landdays".
	 */
	private final Redrawable redrawable;
	
	public SettingsListViewDayView(final LayoutContext layoutContext) {
		super(layoutContext.bundle);
		
		var pres = layoutContext.bundle;
		paneRows.addSectionHeader(pres.getString("events"));
		paneRows.addNodeAt(Utils.checkBox(pres.getString("fixedcolsforeachcalendar"), "dayfixedcols", false), null, 0);
		// The redrawable below reads "landdays" as an integer and compares it with 5, so of these
		// choices only "5" reveals the skip-weekends row.
		paneRows.addNodeAt(Utils.stringChooser(pres.getString("days"), Arrays.asList("3", "5", "7", "14", "21"), "landdays", 7), null, 0);
		
		// The check box is wrapped in its own VBox so the redrawable can hide the whole row as one
		// node.
		var skipWeekends = new VBox(5);
		skipWeekends.getChildren().add(Utils.checkBox(pres.getString("skipweekends"), "landscapedayskipweekends", false));
		paneRows.addNodeAt(skipWeekends, null, 0);
		// the skip-weekends option is only shown while five days are selected
		redrawable = () -> {
			DialogUtils.setNodeVisible(skipWeekends, PropertyUtils.getIntegerProperty("landdays", 7) == 5);
		};
		// Runs the callback once right away so the first visibility matches the stored day count;
		// otherwise the row would stay visible until "landdays" next changed.
		redrawable.redraw();
		PropertyUtils.registerRedrawableForKeys(redrawable, new String[]{"landdays"});
		
		paneRows.addCheckBoxWithSubItems(pres.getString("weekviewstartfixedweekday"), new PersistentBooleanProperty("weekstartmonday", true), pane -> {			
			// getWeekdays returns an eight-element array with an empty slot at index 0 and Sunday
			// at index 1. subList(1, 8) drops that slot and leaves the seven weekday names in the
			// default locale.
			pane.addNodeAt(Utils.indexChooser(pres.getString("firstdayweek"), Arrays.asList((new SimpleDateFormat()).getDateFormatSymbols().getWeekdays()).subList(1, 8), "weekstartday", 1), null, 0);
		}, null);

		// Both the start and the end of the visible day default to "00:00".
		paneRows.addNodeAt(Utils.timeChooser(pres.getString("day_start"), "dayviewstart", "00:00"), null, 0);
		paneRows.addNodeAt(Utils.timeChooser(pres.getString("day_end"), "dayviewend", "00:00"), null, 0);		

		paneRows.addNodeAt(Utils.colorPicker(pres.getString("fontcolorevent"), "colordaytext", -1), null, 0);
		paneRows.addNodeAt(Utils.checkBox(pres.getString("weeknr"), "dayweeknr", false), null, 0);

		paneRows.addNodeAt(Utils.fontPicker(pres.getString("font_day_header"), "dayheaderfont", "13:0", pres), null, 0);
		paneRows.addNodeAt(Utils.fontPicker(pres.getString("entryfont"), "dayeventfont", "13:0", pres), null, 0);
		paneRows.addNodeAt(Utils.fontPicker(pres.getString("font_allday"), "dayalldayfont", "13:0", pres), null, 0);
		// The label joins two bundle strings with ": " to name the colour used for today's date.
		paneRows.addNodeAt(Utils.colorPicker(pres.getString("fontcolor") + ": " + pres.getString("today"), "colordaydatetoday", PropertyUtils.blueColor), null, 0);

		paneRows.addNodeAt(Utils.checkBox(pres.getString("backgroundbarforalldayevents"), "daybackgroundalldayeventsswitch", true), null, 0);

		paneRows.addCheckBoxWithSubItems(pres.getString("display_worktime"),
			new PersistentBooleanProperty("dayworktime", false), pane -> {
				pane.addNodeAt(Utils.editableTimeChooser(pres.getString("worktime_start"), "dayworkstart", "08:00"), null, 0);
				pane.addNodeAt(Utils.editableTimeChooser(pres.getString("worktime_end"), "dayworkend", "18:00"), null, 0);
				pane.addNodeAt(Utils.colorPicker(pres.getString("backgroundnonwork"), "colorworkweekday", PropertyUtils.getBorderGreyColor()), null, 0);
				pane.addNodeAt(Utils.colorPicker(pres.getString("backgroundnonworktoday"), "colorworktoday", PropertyUtils.getBorderYellowColor()), null, 0);
		}, null);

		paneRows.addNodeAt(Utils.indexChooser(pres.getString("timeformat"), DialogUtils.timeFormatOptions(pres), "dayhours", 12), null, 0);
		paneRows.addNodeAt(Utils.checkBox(pres.getString("agenda_fadepastevents"), "dayfadepastevents", false), null, 0);
		
		// The five labels come from the "reminderMinutes" pattern filled with 5, 10, 15, 30 and
		// 60.
		paneRows.addNodeAt(Utils.offsetIndexChooser(pres.getString("minuteintervaldragdrop"), Utils.listOf(new String[]{ContactTextUtils.formatMessage(pres.getString("reminderMinutes"), 5), ContactTextUtils.formatMessage(pres.getString("reminderMinutes"), 10), ContactTextUtils.formatMessage(pres.getString("reminderMinutes"), 15), ContactTextUtils.formatMessage(pres.getString("reminderMinutes"), 30), ContactTextUtils.formatMessage(pres.getString("reminderMinutes"), 60)}), "minuteintervaldragdrop", 1, 2), null, 0);
		// This row offers the same five minute labels as the drag-and-drop row above. It is stored
		// under its own key and passes 2 instead of 1 as the first number.
		paneRows.addNodeAt(Utils.offsetIndexChooser(pres.getString("dividerlines"), Utils.listOf(new String[]{ContactTextUtils.formatMessage(pres.getString("reminderMinutes"), 5), ContactTextUtils.formatMessage(pres.getString("reminderMinutes"), 10), ContactTextUtils.formatMessage(pres.getString("reminderMinutes"), 15), ContactTextUtils.formatMessage(pres.getString("reminderMinutes"), 30), ContactTextUtils.formatMessage(pres.getString("reminderMinutes"), 60)}), "minuteintervallines", 2, 2), null, 0);
		
		paneRows.addNodeAt(Utils.checkBox(pres.getString("dragscrollborder"), "daydragscrollborder", true), null, 0);

		paneRows.addNodeAt(new Utils.CalendarFilterNode(pres, layoutContext, "dayfiltercalendars"), null, 0);
		paneRows.addNodeAt(Utils.checkBox(pres.getString("showstatusicons"), "dayshowstatusicons", true), null, 0);

		
		paneRows.addHeading(pres.getString("dayview"));
		paneRows.addNodeAt(Utils.fontPicker(pres.getString("datefont"), "daydatefont", "30:0", pres), null, 0);
		paneRows.addNodeAt(Utils.fontPicker(pres.getString("weekdayname"), "dayweekdayfont", "20:0", pres), null, 0);

		// The account check runs only once, during construction. If an account becomes visible
		// later, the task row does not appear until this view is built again.
		if (layoutContext.database.getNetworkService().hasVisibleAccount()) {
			paneRows.addCheckBoxWithSubItems(pres.getString("showtasks"),
					new PersistentBooleanProperty("tasksdisplayday", true), panel -> {
				panel.addNodeAt(Utils.checkBox(pres.getString("showwithoutduedate"), "tasksdaywithoutduedate", false), null, 0);
			}, null);
		}

		var weekViewHeading = pres.getString("weekview");
		paneRows.addHeading(weekViewHeading);
		paneRows.addNodeAt(Utils.fontPicker(pres.getString("datefont"), "weekheadline", "14:0", pres), null, 0);
		paneRows.addNodeAt(Utils.fontPicker(pres.getString("weekdayname"), "weekheadlineweekday", "16:0", pres), null, 0);
		// This uses the same account check as the day view, but the week view's task settings are
		// kept under separate keys.
		if (layoutContext.database.getNetworkService().hasVisibleAccount()) {
			paneRows.addCheckBoxWithSubItems(pres.getString("showtasks"),
					new PersistentBooleanProperty("tasksdisplaylandscape", true), panel -> {
				panel.addNodeAt(Utils.checkBox(pres.getString("showwithoutduedate"), "taskslanddaywithoutduedate", false), null, 0);
			}, null);
		}

		paneRows.addNodeAt(Utils.checkBox(pres.getString("showlocation"), "daylocation", true), null, 0);
		paneRows.addNodeAt(Utils.checkBox(pres.getString("showdescription"), "daydescription", true), null, 0);

		// The sub-items come from a DaySeparatorSubItem that receives this view and the bundle,
		// instead of from an inline lambda.
		paneRows.addCheckBoxWithSubItems(pres.getString("verticallines"), new PersistentBooleanProperty("dayverlin", false), new DaySeparatorSubItem(this, pres), null);

		paneRows.addNodeAt(Utils.checkBox(pres.getString("overlapevents"), "landscapedayoverlapevents", false), null, 0);

		paneRows.addNodeAt(Utils.checkBox(pres.getString("borderaroundevents"), "dayborderevents", false), null, 0);

		paneRows.addNodeAt(Utils.checkBox(pres.getString("automaticallyresizealldayarea"), "dayresallarea", false), null, 0);

		
		
		paneRows.addHeading(pres.getString("timeline"));
		paneRows.addNodeAt(Utils.fontPicker(pres.getString("font"), "daytimelinefontflexible", "12:0", pres), null, 0);
		paneRows.addNodeAt(Utils.colorPicker(pres.getString("color"), "colortimelinefont", -5658199), null, 0);

		// The slider covers 0 to 600 and starts at the stored "dayhourheight", which defaults to
		// 60. It is never updated when that property is changed elsewhere.
		final var sh = new Slider(0, 600, PropertyUtils.getIntegerProperty("dayhourheight", 60));
		// This listener fires on every value change, including each step while the slider is
		// dragged. The double is truncated before it is stored, so 75.8 is saved as 75.
		sh.valueProperty().addListener((observable, oldValue, newValue) -> {
			PropertyUtils.setIntegerProperty("dayhourheight", newValue.intValue());
		});
		sh.setPrefWidth(300);
		// The label and the slider share a single HBox row, so they appear side by side.
		paneRows.addNodeAt(new HBox(new Label(pres.getString("hourheight")), sh), null, 0);
	}
}
