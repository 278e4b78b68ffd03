/*
 * Builds the month view settings page as rows in the inherited paneRows builder. It has font and
 * colour pickers, check boxes, choosers for time format and double-click action, and check boxes
 * with nested options. It ends with a calendar filter. Every control is tied to a preference key
 * beginning with "month" or "tasks".
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.persistency.PersistentBooleanProperty;
import com.prilelia.desktop.view.custom.BasePaneRowsVBox;
import com.prilelia.desktop.view.custom.OptionPanelBuilder;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.util.ResourceBundle;

/**
 * The settings of the month view (the preferences the month view reads, with its defaults).
 */
public class SettingsListViewMonthView extends BasePaneRowsVBox {

    public SettingsListViewMonthView(LayoutContext layoutContext) {
        super(layoutContext.bundle);

        final ResourceBundle bundle = layoutContext.bundle;
        final OptionPanelBuilder paneRows = this.paneRows;

        // The three font pickers differ only in key and default string: 13:0, 16:0 and 11:0.
        paneRows.addNodeAt(Utils.fontPicker(bundle.getString("entryfont"), "monthfont", "13:0", bundle), null, 0);
        paneRows.addNodeAt(Utils.fontPicker(bundle.getString("datefont"), "monthdatefont", "16:0", bundle), null, 0);
        paneRows.addNodeAt(Utils.fontPicker(bundle.getString("weekdayname"), "monthweekdayfont", "11:0", bundle), null, 0);
        // The colour default is -1, while the day separator colour uses 0 on its key.
        paneRows.addNodeAt(Utils.colorPicker(bundle.getString("fontcolorevent"), "monthcoltext", -1), null, 0);

        // The rows chooser is nested under the scroll option, so it is shown as belonging to
        // vertical scrolling.
        paneRows.addCheckBoxWithSubItems(bundle.getString("verticalscrollable"),
                new PersistentBooleanProperty("monthverticalscrollable", true),
                suboptions -> {
                    suboptions.addNodeAt(Utils.rangeChooser(bundle.getString("rows"),
                            "monthverticalnumrows", 5, 1, 10), null, 0);
                },
                null
        );

        paneRows.addNodeAt(Utils.checkBox(bundle.getString("weeknr"), "monthweeknr", false), null, 0);
        paneRows.addNodeAt(Utils.checkBox(bundle.getString("dayofyearnr"), "monthdayyear", false), null, 0);
        paneRows.addNodeAt(Utils.checkBox(bundle.getString("monthhideotherdays"), "monthhideotherdays", false), null, 0);

        // These two bar options pass their nested check box in the fourth argument and null in the
        // third, the reverse of the other check boxes with nested options here. Keep that order
        // when editing them.
        paneRows.addCheckBoxWithSubItems(bundle.getString("backgroundbarforalldayevents"),
                new PersistentBooleanProperty("monthbackgroundalldayeventsswitch", true),
                null,
                suboptions -> {
                    suboptions.addNodeAt(Utils.checkBox(bundle.getString("calendarcolorfortext"),
                            "monthswcalcoltxtallday", true), null, 0);
                }
        );
        // The timed-event bar has its own text colour key, monthswcalcoltxt, separate from the
        // all-day key above.
        paneRows.addCheckBoxWithSubItems(bundle.getString("backgroundbarfortimedevents"),
                new PersistentBooleanProperty("monthbackgroundtimedeventsswitch", false),
                null,
                suboptions -> {
                    suboptions.addNodeAt(Utils.checkBox(bundle.getString("calendarcolorfortext"),
                            "monthswcalcoltxt", true), null, 0);
                }
        );

        paneRows.addNodeAt(Utils.checkBox(bundle.getString("showlocation"), "monthappendlocation", false), null, 0);
        paneRows.addNodeAt(Utils.checkBox(bundle.getString("showstatusicons"), "monthstatusicons", true), null, 0);
        paneRows.addNodeAt(Utils.checkBox(bundle.getString("wraplines"), "monthwraplines", false), null, 0);
        paneRows.addNodeAt(Utils.checkBox(bundle.getString("agenda_fadepastevents"), "monthfadepastevents", false), null, 0);

        // The time format options come from DialogUtils, shared with other pages, and are not
        // listed here.
        paneRows.addNodeAt(Utils.indexChooser(bundle.getString("timeformat"), DialogUtils.timeFormatOptions(bundle), "monthhours", 0), null, 0);

        // Month shows one nested task option; the agenda page adds a due date option as well.
        paneRows.addCheckBoxWithSubItems(bundle.getString("showtasks"), new PersistentBooleanProperty("tasksdisplaymonth", true),
                suboptions -> {
                    suboptions.addNodeAt(Utils.checkBox(bundle.getString("showwithoutduedate"), "tasksmonthwithoutduedate", false), null, 0);
                }, null
        );

        paneRows.addNodeAt(Utils.checkBox(bundle.getString("alldaybelowtimedevents"), "monthalldaybelowtimed", false), null, 0);

        // The six labels are built from the bundle in this order. Two of them, donothing and
        // newevent, are not views.
        paneRows.addNodeAt(Utils.indexChooser(bundle.getString("doubleclick"), Utils.listOf(new String[]{
                bundle.getString("dayview"),
                bundle.getString("weekview"),
                bundle.getString("agendaview"),
                bundle.getString("tasks"),
                bundle.getString("donothing"),
                bundle.getString("newevent")
        }), "monthopendoubleclickview", 0), null, 0);

        // The floating window here has an extra nested check box, monthfloatwindowonlyonstart,
        // that the agenda page lacks.
        paneRows.addCheckBoxWithSubItems(bundle.getString("floatingwindow"), new PersistentBooleanProperty("monthfloatwindow", false),
                suboptions -> {
                    suboptions.addNodeAt(Utils.rangeChooser(bundle.getString("transparency"), "monthfloatwindowtransp", 5, 0, 10), null, 0);
                    suboptions.addNodeAt(Utils.checkBox(bundle.getString("floatingwindowonlyonstart"), "monthfloatwindowonlyonstart", false), null, 0);
                }, null
        );

        // The filter is given the layout context and its own key, monthfiltercalendars.
        paneRows.addNodeAt(new Utils.CalendarFilterNode(bundle, layoutContext, "monthfiltercalendars"), null, 0);
    }
}
