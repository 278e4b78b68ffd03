/*
 * Builds a settings pane of task preferences. Each row ties a localized label to a persistent key
 * and a default value through the Utils helpers, grouped under section headers from tasks down to
 * expert settings. Both the constructor and setProgramSettings store the layout context and then
 * call buildRows, which rebuilds the whole pane from scratch. While the context is null, no rows
 * are built, because the default task list chooser and the agenda listeners read from it.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.network.tasks.TaskUtils;
import com.prilelia.desktop.persistency.PersistentBooleanProperty;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.custom.BasePaneRowsVBox;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.HBox;

public class SettingsListViewTaskView  extends BasePaneRowsVBox {

	/**
	 * Localized strings for every label and header. It is kept here as well as being passed to the
	 * superclass, so buildRows can read it on each rebuild.
	 */
	ResourceBundle bundle;

	private LayoutContext layout;
	
	/**
	 * The layout may be null here. In that case the pane stays empty until setProgramSettings
	 * supplies a context.
	 */
	public SettingsListViewTaskView(ResourceBundle bundle, LayoutContext layout) {
		super(bundle);
		this.bundle = bundle;
		this.layout = layout;
		this.buildRows();
	}	

	private void buildRows() {

		// With no context, the early return also skips the clear, so rows from an earlier build
		// stay as they were.
		if (layout == null) {
			return;
		}
		
		// Clearing first lets buildRows run again, from setProgramSettings, without appending a
		// second copy of every row.
		paneRows.clear();

		paneRows.addSectionHeader(bundle.getString("tasks"));

		// The overdue checkbox is backed by a PersistentBooleanProperty created here under key
		// tasksoverduetoday, defaulting to false. Its sub item gets this view as its owner.
		paneRows.addCheckBoxWithSubItems(bundle.getString("overduetasksontoday"),
				new PersistentBooleanProperty("tasksoverduetoday", false), 
				new OverdueTasksSubItem(this), null);


		// Each addNodeAt call appends one row built by a Utils factory, with the persistent key as
		// the second argument and the default value as the third.
		paneRows.addNodeAt(Utils.checkBox(bundle.getString("opentaskdateincalendaraftersaving"), "edittaskjumpselday", false), null, 0);
		paneRows.addNodeAt(Utils.checkBox(bundle.getString("shownumberoftasksinlistheaders"), "tasksdisplaynumberoftasks", true), null, 0);
		
		paneRows.addNodeAt(Utils.checkBox(bundle.getString("showcollapsedlistsincalendarviews"), "tasksshowcollcal", true), null, 0);
		
		paneRows.addNodeAt(Utils.colorPicker(bundle.getString("fontcoloroverdueforwhitebackground"), "taskscolorfontoverdue", PropertyUtils.redColor), null, 0);
		paneRows.addNodeAt(Utils.colorPicker(bundle.getString("fontcoloroverdueforcoloredbackground"), "taskscolorfontoverduecolored", -65536), null, 0);

		paneRows.addNodeAt(Utils.checkBox(bundle.getString("markduetaskswithoverduecolor"), "tasksmarkduewithoverduecolor", true), null, 0);
		paneRows.addNodeAt(Utils.checkBox(bundle.getString("taskshidecompleted"), "taskshidecompleted", false), null, 0);
		paneRows.addNodeAt(Utils.checkBox(bundle.getString("taskshidefuture"), "taskshidefuture", false), null, 0);

		paneRows.addNodeAt(Utils.checkBox(bundle.getString("taskshidecompletedcalendar"), "taskshidecompletedcalendar", false), null, 0);
		paneRows.addNodeAt(Utils.checkBox(bundle.getString("hideimmediately"), "taskshidecompletedimmediately", false), null, 0);
		
		paneRows.addNodeAt(Utils.checkBox(bundle.getString("largetitlefield"), "taskstitlefullscreen", false), null, 0);

		paneRows.addNodeAt(Utils.checkBox(bundle.getString("displaynotesintasklist"), "tasksshownotestasklist", true), null, 0);


		// The default task list chooser takes the layout context, which is one reason buildRows
		// returns early without it.
		paneRows.addNodeAt(Utils.labeledTaskListCombo(bundle.getString("defaulttasklist"), "tasksdefaultlist", layout),	null, 0);

		paneRows.addNodeAt(Utils.checkBox(bundle.getString("showcollapsebuttons"), "tasksshowcollapsebuttons", false), null, 0);
		
		paneRows.addNodeAt(Utils.checkBox(bundle.getString("displayrecurringtasksonallfuturedates"), "tasksrecfuture", false), null, 0);
		paneRows.addNodeAt(Utils.checkBox(bundle.getString("createcompletedcopywhencompletingrecurringtask"), "taskscopyrecur", false), null, 0);

		List<String> defaultPriorities = new ArrayList<>();
		defaultPriorities.add(bundle.getString("defaultstring")); //Index 0 = Default
		defaultPriorities.add("1"); //Index 1 = Priority 1
		defaultPriorities.add("2"); //Index 2 = Priority 2
		defaultPriorities.add("3"); //Index 3 = Priority 3
		defaultPriorities.add("4"); //Index 4 = Priority 4
		defaultPriorities.add("5"); //Index 5 = Priority 5
		// The default of 0 selects the Default entry, so a new install gets no fixed priority.
		paneRows.addNodeAt(Utils.indexChooser(bundle.getString("defaultpriority"), defaultPriorities, "tasksdefaultpriority", 0), null, 0);

		paneRows.addNodeAt(Utils.checkBox(bundle.getString("uselistcolorfortaskfontintaskview"), "taskslistcoloruseforfont", false), null, 0);
		paneRows.addNodeAt(Utils.fontPicker(bundle.getString("font"), "tasksfont", "13:0", bundle), null, 0);
		paneRows.addNodeAt(Utils.fontPicker(bundle.getString("notes"), "tasksnotesfont", "13:0", bundle), null, 0);

		paneRows.addNodeAt(Utils.checkBox(bundle.getString("makelinksinnotesclickable"), "taskslinksnotes", false), null, 0);

		paneRows.addSectionHeader(bundle.getString("reminders"));
		paneRows.addNodeAt(Utils.checkBox(bundle.getString("showremindersforoverduetasks"), "tasksoverduereminders", false), null, 0);
		paneRows.addNodeAt(Utils.checkBox(bundle.getString("autoremindonduetime"), "tasksduetimereminders", false), null, 0);

		paneRows.addSectionHeader(bundle.getString("calendarviews"));
		paneRows.addNodeAt(Utils.fontPicker(bundle.getString("font"), "tasksfontcalviews", "13:0", bundle), null, 0);
		paneRows.addNodeAt(Utils.checkBox(bundle.getString("backgroundbarfortasks"), "tasksswbackgroundbar", true), null, 0);
		paneRows.addNodeAt(Utils.checkBox(bundle.getString("showduedate"), "tasksshowduedatecalviews", false), null, 0);
		paneRows.addNodeAt(Utils.checkBox(bundle.getString("showremindertime"), "tasksshowremtimecalviews", false), null, 0);

		// Calendar views drop the first three general sort options and put a none choice in front.
		// For example, with seven options, entries 3 to 6 remain, and none at index 0 makes five
		// choices. subList returns a view backed by sortOptions, so the add also inserts into that
		// list, and the list needs at least three entries.
		List<String> sortOptions = TaskUtils.getSortOptions(bundle);
		List<String> calendarSortOptions = sortOptions.subList(3, sortOptions.size());
		calendarSortOptions.add(0, bundle.getString("none"));      //Add none option
		paneRows.addNodeAt(Utils.indexChooser(bundle.getString("sort"), calendarSortOptions, "taskssortcalendarviews", 0), null, 0);

		paneRows.addSectionHeader(bundle.getString("dayview"));
		paneRows.addNodeAt(Utils.checkBox(bundle.getString("choosebetweeneventandtaskwhencreating"), "tasksswitchneweventtask", false), null, 0);

		paneRows.addSectionHeader(bundle.getString("agendaview"));
		// Toggling this calls onEntriesUpdated on the network service, so entry-driven views are
		// notified of the change. The lambda reads the layout field when the box is toggled, so
		// after setProgramSettings it uses the newer context.
		paneRows.addNodeAt(Utils.checkBoxWithListener(bundle.getString("showatremindertime"), "tasksdisplayagendabyrem", false, 
				()-> { layout.database.getNetworkService().onEntriesUpdated(); } ), null, 0);

		// Same notification as the reminder-time option, since this setting also changes which
		// entries the agenda shows.
		paneRows.addNodeAt(Utils.checkBoxWithListener(bundle.getString("showsubtaskswithoutduedate"), "tasksdisplayagendasubtasks", false, 
				()-> { layout.database.getNetworkService().onEntriesUpdated(); } ), null, 0);

		paneRows.addSectionHeader(bundle.getString("editview"));
		paneRows.addNodeAt(Utils.fontPicker(bundle.getString("edit_title"), "tasksedittitlefont", "13:0", bundle), null, 0);
		paneRows.addNodeAt(Utils.fontPicker(bundle.getString("notes"), "taskseditnotesfont", "13:0", bundle), null, 0);
		// The rows chooser is indented so it reads as belonging to the notes font row above it.
		paneRows.addNodeAt(Utils.indent(Utils.rangeChooser(bundle.getString("rows"), "taskseditnotesrows", 10, 5, 40)), null, 0);

		paneRows.addSectionHeader(bundle.getString("expertsettings"));
		paneRows.addNodeAt(Utils.checkBox(bundle.getString("advancerecurringeventsafterdownload"), "tasksrecafterdownload", true), null, 0);
		paneRows.addNodeAt(Utils.checkBox(bundle.getString("loadhiddencompletedtasks"), "tasksloadhidden", false), null, 0);
		paneRows.addNodeAt(Utils.checkBox(bundle.getString("outlookPrio3WithoutPrio"), "taskoutlooknormalprio3", false), null, 0);

	}
	
	/**
	 * Swaps in a new context and rebuilds all rows. Passing null leaves the current rows in place,
	 * because buildRows returns before clearing.
	 */
	public void setProgramSettings(LayoutContext layout) {
		this.layout = layout;
		buildRows();
	}
	
}
