/*
 * Builds the year-view settings panel as rows, each row tied to a stored property key with a
 * default. A style chooser lists "boxes" then "columns", so a stored "yearviewstyle" of 1 means
 * columns. The column-count and font rows are visible only while that value is 1. All rows are
 * rebuilt from scratch when the view is built and whenever new calendar data is set, because the
 * calendar selector lists that data's visible calendars.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.custom.BasePaneRowsVBox;

import java.util.ResourceBundle;

import javafx.scene.Node;

public class SettingsListViewYearView extends BasePaneRowsVBox {

    private CalendarDataManager calendarData;
    private ResourceBundle bundle;
    private Node columnsNode;
    private Node fontNode;

    public SettingsListViewYearView(ResourceBundle bundle, CalendarDataManager calendarData) {
        super(bundle);

        this.bundle = bundle;
        this.calendarData = calendarData;

        buildPaneRows();
    }

    private void buildPaneRows() {
        // With no calendar data, no rows are built, and any existing rows are left as they are.
        if (calendarData == null) {
            return;
        }

        // Clearing first keeps a rebuild from setCalendarData from adding a second copy of every
        // row.
        paneRows.clear();

        paneRows.addSectionHeader(bundle.getString("events"));
        paneRows.addNodeAt(
                Utils.indexChooserWithCallback(bundle.getString("style"), DialogUtils.listOf(new String[]{
                        bundle.getString("boxes"),
                        bundle.getString("columns")
                }), "yearviewstyle", 0, () -> DialogUtils.runOnFxThread(() -> {
                    // The fields are read when the callback runs, not when it is created, so this
                    // sees the column and font nodes assigned below.
                    DialogUtils.setNodeVisible(columnsNode, PropertyUtils.getIntegerProperty("yearviewstyle", 0) == 1);
                    DialogUtils.setNodeVisible(fontNode, PropertyUtils.getIntegerProperty("yearviewstyle", 0) == 1);
                })), null, 0);

        columnsNode = Utils.rangeChooser(bundle.getString("columns"), "yearviewcols", 6, 1, 24);
        // The same rule as the style callback sets the starting visibility from the already stored
        // style.
        DialogUtils.setNodeVisible(columnsNode, PropertyUtils.getIntegerProperty("yearviewstyle", 0) == 1);
        paneRows.addNodeAt(columnsNode, null, 0);

        fontNode = Utils.fontPicker(bundle.getString("entryfont"), "yearcolsfont", "8:0", bundle);
        paneRows.addNodeAt(fontNode, null, 0);
        DialogUtils.setNodeVisible(fontNode, PropertyUtils.getIntegerProperty("yearviewstyle", 0) == 1);

        paneRows.addNodeAt(Utils.checkBox(bundle.getString("weeknr"), "yearviewweeknr", true), null, 0);
        paneRows.addNodeAt(Utils.checkBox(bundle.getString("weekdayname"), "yearviewweekdayname", false), null, 0);
        paneRows.addNodeAt(Utils.checkBox(bundle.getString("timedevents"), "yearviewtimedevents", false), null, 0);
        paneRows.addNodeAt(Utils.checkBox(bundle.getString("monthhideotherdays"), "yearviewhideothermonth", false), null, 0);

        paneRows.addNodeAt(Utils.labeledCalendarCheckComboBox(
                bundle.getString("calendars"), calendarData.getVisibleCalendars(false), "yearviewshowcalendars", false
        ), null, 0);

        paneRows.addNodeAt(Utils.colorPicker(bundle.getString("backgroundcolorpopup"),
                "yearviewcolorbgpopup", -16777216), null, 0);
    }

    /**
     * Replacing the data rebuilds every row; passing null leaves the current rows unchanged.
     */
    public void setCalendarData(CalendarDataManager calendarData) {
        this.calendarData = calendarData;

        buildPaneRows();
    }

}
