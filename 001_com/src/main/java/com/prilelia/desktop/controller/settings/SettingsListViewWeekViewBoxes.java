package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.persistency.PersistentBooleanProperty;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.custom.BasePaneRowsVBox;
import com.prilelia.desktop.view.custom.OptionPanelBuilder;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.util.ResourceBundle;

/**
 * Week view settings page. Each row binds a control to a persisted preference key, so renaming a
 * key orphans values users already saved.
 */
public class SettingsListViewWeekViewBoxes extends BasePaneRowsVBox {

    public SettingsListViewWeekViewBoxes(LayoutContext layoutContext) {
        super(layoutContext.bundle);

        final ResourceBundle bundle = layoutContext.bundle;
        final OptionPanelBuilder paneRows = this.paneRows;

        // "13:0" is also the fallback for the location, description and popup fonts below; change
        // them together.
        paneRows.addNodeAt(Utils.fontPicker(bundle.getString("entryfont"), "weekfont", "13:0", bundle), null, 0);

        // The two lambdas build separate sub-option groups. The week count sits in the second
        // group, apart from the scroll and rotate options.
        paneRows.addCheckBoxWithSubItems(bundle.getString("weekview_twocolumns"),
                new PersistentBooleanProperty("weektwocols", true),
                suboptions -> {
                    suboptions.addNodeAt(Utils.checkBox(bundle.getString("verticalscrollable"),
                            "weekverticalscrollable", false), null, 0);
                    suboptions.addNodeAt(Utils.checkBox(bundle.getString("weekview_rotate"),
                            "weekrotate", true), null, 0);
                },
                suboptions -> {
                    // Stored under "weekcolnumweeks"; the other arguments are 1, 1, 10 (the year
                    // view's column chooser passes 6, 1, 24).
                    suboptions.addNodeAt(Utils.rangeChooser(bundle.getString("numberofweeks"),
                            "weekcolnumweeks", 1, 1, 10), null, 0);
                }
        );

        paneRows.addNodeAt(Utils.checkBox(bundle.getString("weeknr"), "weekweeknr", false), null, 0);
        paneRows.addNodeAt(Utils.checkBox(bundle.getString("dayofyearnr"), "weekdayyear", false), null, 0);

        // No first sub-option group here; only the second lambda adds rows.
        paneRows.addCheckBoxWithSubItems(bundle.getString("backgroundbarforalldayevents"),
                new PersistentBooleanProperty("weekbackgroundalldayeventsswitch", true),
                null,
                suboptions -> {
                    suboptions.addNodeAt(Utils.checkBox(bundle.getString("calendarcolorfortext"),
                            "weekswcalcoltxtallday", true), null, 0);
                }
        );
        paneRows.addCheckBoxWithSubItems(bundle.getString("backgroundbarfortimedevents"),
                new PersistentBooleanProperty("weekbackgroundtimedeventsswitch", false),
                null,
                suboptions -> {
                    suboptions.addNodeAt(Utils.checkBox(bundle.getString("calendarcolorfortext"),
                            "weekswcalcoltxt", true), null, 0);
                }
        );
        paneRows.addCheckBoxWithSubItems(bundle.getString("dividerlinesbetween"),
                new PersistentBooleanProperty("weeksdivlines", false),
                suboptions -> {
                    suboptions.addNodeAt(Utils.colorPicker(bundle.getString("color"), "weekcolalldaydivcolor", -12303292), null, 0);
                },
                null
        );

        paneRows.addNodeAt(Utils.colorPicker(bundle.getString("fontcolorevent"), "weekcoltext", -1), null, 0);

        // The callback re-reads the stored value and pushes it into the live week view color
        // property. Its default must match the picker's -65536, or an unset key gives the picker
        // and the view different colors.
        paneRows.addNodeAt(Utils.colorPickerWithCallback(bundle.getString("agenda_currentday_highlight"), "colordateweektoday", -65536,
                () -> layoutContext.actions.weekTodayColorProperty().setValue(DialogUtils.toColor(PropertyUtils.getIntegerProperty("colordateweektoday", -65536))))
                , null, 0);

        // Same pattern as above. Both the picker and the callback take their default from
        // getDefaultTextColor so they agree while the key is unset.
        paneRows.addNodeAt(Utils.colorPickerWithCallback(
                bundle.getString("datecolor"),
                "weekcolorheadline",
                PropertyUtils.getDefaultTextColor(),
                () -> layoutContext.actions.weekHeadlineColorProperty().setValue(DialogUtils.toColor(PropertyUtils.getIntegerProperty("weekcolorheadline", PropertyUtils.getDefaultTextColor())))
        ), null, 0);

        paneRows.addNodeAt(Utils.checkBox(bundle.getString("backgroundwholebox"), "weekbgbox", false), null, 0);

        // Stores an index into timeFormatOptions, not the format itself.
        paneRows.addNodeAt(Utils.indexChooser(bundle.getString("timeformat"), DialogUtils.timeFormatOptions(bundle), "weekhours", 0), null, 0);

        paneRows.addNodeAt(Utils.checkBox(bundle.getString("wraplines"),
                "weekwraplines", false), null, 0);

        paneRows.addNodeAt(Utils.checkBox(bundle.getString("weekview_current"), "weekcurrentday", false), null, 0);
        paneRows.addNodeAt(Utils.checkBox(bundle.getString("weekview_fullwidthtop"), "weekcurrentdaytwocoltop", false), null, 0);

        paneRows.addCheckBoxWithSubItems(bundle.getString("showlocation"), new PersistentBooleanProperty("weekappendlocation", false),
                rowPanelBuilder -> {
                    // Nested under "show location". The separate-line option carries its own font
                    // and color.
                    rowPanelBuilder.addCheckBoxWithSubItems(bundle.getString("separateline"),
                            new PersistentBooleanProperty("weekappendlocationsepline", false),
                            suboptions -> {
                                // The default is the "weekfont" value read when this page is
                                // built. A later entry font change is not reflected here until the
                                // page is rebuilt.
                                suboptions.addNodeAt(Utils.fontPicker(bundle.getString("font"), "weeklocfont",
                                        PropertyUtils.getPropertyOrDefault("weekfont", "13:0"), bundle), null, 0);
                                suboptions.addNodeAt(Utils.colorPicker(bundle.getString("color"), "weekloccol", 0), null, 0);
                            },
                            null
                    );
                }, null
        );
        paneRows.addCheckBoxWithSubItems(bundle.getString("showdescription"),
                new PersistentBooleanProperty("weekshowdescription", false),
                suboptions -> {
                    suboptions.addNodeAt(Utils.fontPicker(bundle.getString("font"), "weekdescfont",
                            PropertyUtils.getPropertyOrDefault("weekfont", "13:0"), bundle), null, 0);
                    suboptions.addNodeAt(Utils.colorPicker(bundle.getString("color"), "weekdesccol", 0), null, 0);
                }, null
        );

        paneRows.addCheckBoxWithSubItems(bundle.getString("showtasks"), new PersistentBooleanProperty("tasksdisplayweek", true),
                formatAccessor -> {
                    formatAccessor.addNodeAt(Utils.checkBox(bundle.getString("showwithoutduedate"), "tasksweekwithoutduedate", false), null, 0);
                }, null
        );

        paneRows.addNodeAt(Utils.checkBox(bundle.getString("alldaybelowtimedevents"), "weekalldaybelowtimed", false), null, 0);

        // Stores the position in this list. Reordering or inserting entries changes what saved
        // values mean. Default 0 is the first entry.
        paneRows.addNodeAt(Utils.indexChooser(bundle.getString("doubleclick"), Utils.listOf(new String[]{
                bundle.getString("dayview"),
                bundle.getString("monthview"),
                bundle.getString("agendaview"),
                bundle.getString("tasks"),
                bundle.getString("donothing"),
                bundle.getString("newevent")
        }), "weekopendoubleclickview", 0), null, 0);

        paneRows.addNodeAt(new Utils.CalendarFilterNode(bundle, layoutContext, "weekfiltercalendars"), null, 0);

        // Rows after this heading configure the popup window, not the boxes.
        paneRows.addHeading(bundle.getString("popupwindow"));

        // Same label as the description row above, but a separate key, so the popup and the boxes
        // are toggled independently.
        paneRows.addCheckBoxWithSubItems(bundle.getString("showdescription"),
                new PersistentBooleanProperty("weekswpopdesc", false),
                suboptions -> {
                    suboptions.addNodeAt(Utils.fontPicker(bundle.getString("font"), "weekpopupdescfont",
                            PropertyUtils.getPropertyOrDefault("weekfont", "13:0"), bundle), null, 0);
                    suboptions.addNodeAt(Utils.colorPicker(bundle.getString("color"), "weekpopupdesccol", 0), null, 0);
                }, null
        );

    }

}
