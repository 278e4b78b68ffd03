/*
 * Builds the agenda settings page as rows in the inherited paneRows builder, each control tied to
 * a preference key. The style chooser's key is also registered with styleListener, so changing it
 * triggers that listener. Tasks and the floating window are check boxes with nested options, and a
 * calendar filter closes the page.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.persistency.PersistentBooleanProperty;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.Redrawable;
import com.prilelia.desktop.view.custom.BasePaneRowsVBox;
import com.prilelia.desktop.view.custom.OptionPanelBuilder;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.util.ResourceBundle;

/**
 * The settings of the agenda view (the preferences the agenda view reads, with its defaults).
 */
public class SettingsListViewAgendaView extends BasePaneRowsVBox {
    // sets the text colors that go with the chosen style
    private final Redrawable styleListener = new AgendaRedrawListener(this);

    /**
     * The base class is built from the bundle and provides paneRows.
     */
    public SettingsListViewAgendaView(LayoutContext layoutContext) {
        super(layoutContext.bundle);

        final ResourceBundle bundle = layoutContext.bundle;
        final OptionPanelBuilder paneRows = this.paneRows;

        // The five style options are fixed labels, not bundle strings, so they are not translated.
        paneRows.addNodeAt(Utils.indexChooser(bundle.getString("style"), Utils.listOf(new String[]{"1", "2", "3", "4", "5"}), "agendastyle", 3), null, 0);
        // This key must match the chooser's key above, or style changes would not reach
        // styleListener.
        PropertyUtils.registerRedrawableForKeys(styleListener, "agendastyle");

        // The font default is a string; other pages use the same form, such as "13:0" in the month
        // view.
        paneRows.addNodeAt(Utils.fontPicker(bundle.getString("entryfont"), "agendafonttitle", "14:0", bundle), null, 0);
        paneRows.addNodeAt(Utils.checkBox(bundle.getString("showlocation"), "agendalocation", true), null, 0);
        paneRows.addNodeAt(Utils.checkBox(bundle.getString("showdescription"), "agendadescription", false), null, 0);
        paneRows.addNodeAt(Utils.checkBox(bundle.getString("showstatusicons"), "agendastatusicons", true), null, 0);
        paneRows.addNodeAt(Utils.checkBox(bundle.getString("calendarcolorfortext"), "agendaswcalcoltxt", true), null, 0);
        paneRows.addNodeAt(Utils.checkBox(bundle.getString("backgroundbarforalldayevents"), "agendacompactbgbarallday", true), null, 0);
        paneRows.addNodeAt(Utils.checkBox(bundle.getString("backgroundbarfortimedevents"), "agendacompactbgbartimed", false), null, 0);
        paneRows.addNodeAt(Utils.checkBox(bundle.getString("agenda_fadepastevents"), "agendafadepast", false), null, 0);
        paneRows.addNodeAt(Utils.checkBox(bundle.getString("dayofyearnr"), "agendanumberofday", false), null, 0);
        paneRows.addNodeAt(Utils.checkBox(bundle.getString("dividerlinesbetween"), "agendaseplinedays", false), null, 0);
        paneRows.addNodeAt(Utils.checkBox(bundle.getString("alldaybelowtimedevents"), "agendaalldaybelowtimed", false), null, 0);
        paneRows.addNodeAt(Utils.checkBox(bundle.getString("sunrisesunset"), "sunagendaenabled", false), null, 0);

        // The check box state lives in its own PersistentBooleanProperty on tasksdisplayagenda.
        // The lambda adds its two nested options, and the fourth argument is null.
        paneRows.addCheckBoxWithSubItems(bundle.getString("showtasks"), new PersistentBooleanProperty("tasksdisplayagenda", true),
                suboptions -> {
                    suboptions.addNodeAt(Utils.checkBox(bundle.getString("showwithoutduedate"), "tasksagendawithoutduedate", false), null, 0);
                    suboptions.addNodeAt(Utils.checkBox(bundle.getString("showduedate"), "tasksshowduedateagenda", true), null, 0);
                }, null
        );

        paneRows.addCheckBoxWithSubItems(bundle.getString("floatingwindow"), new PersistentBooleanProperty("agendafloatwindow", false),
                suboptions -> {
                    // The month view's floating window uses the same numbers on its own key.
                    suboptions.addNodeAt(Utils.rangeChooser(bundle.getString("transparency"), "agendafloatwindowtransp", 5, 0, 10), null, 0);
                }, null
        );

        // Unlike the other rows, the filter gets the layout context. Its key is per view; the
        // month view uses monthfiltercalendars.
        paneRows.addNodeAt(new Utils.CalendarFilterNode(bundle, layoutContext, "agendafiltercalendars"), null, 0);
    }
}
