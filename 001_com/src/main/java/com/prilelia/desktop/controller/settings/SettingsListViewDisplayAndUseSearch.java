/*
 * Builds the search part of the settings list as a column of rows. It adds checkboxes for what
 * search covers and how results are ordered, a month range for recurring events, and an and/or
 * option followed by a wrapped hint. A second section with a macOS calendar range appears only
 * when the database reports a Mac account.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.foundation.ContactTextUtils;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.view.custom.BasePaneRowsVBox;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.util.ResourceBundle;

import javafx.scene.control.Label;

/**
 * Search settings
 */
public class SettingsListViewDisplayAndUseSearch extends BasePaneRowsVBox {

    /**
     * All rows are added once here, so the Mac section reflects the account state at construction
     * time; a Mac account added later does not show until a new instance is built.
     */
    public SettingsListViewDisplayAndUseSearch(LayoutContext layoutContext) {
        super(layoutContext.bundle);
        ResourceBundle bundle = layoutContext.bundle;

        this.paneRows.addSectionHeader(bundle.getString("searchview"));
        this.paneRows.addNodeAt(Utils
                .checkBox(bundle.getString("searchlocation"),"searchlocation", false), null, 0);
        this.paneRows.addNodeAt(Utils
                .checkBox(bundle.getString("searchdescription"),"searchindescription", true), null, 0);
        this.paneRows.addNodeAt(Utils
                .checkBox(bundle.getString("sortreverse"),"searchreverse", false), null, 0);
        this.paneRows.addNodeAt(Utils
                .checkBox(bundle.getString("onlyfutureevents"),"searchonlyfutureevents", false), null, 0);
        // The plus-minus months phrase is formatted with the literal x as its argument, so the
        // label shows a placeholder instead of a number; 12, 0 and 120 are passed after the key.
        this.paneRows.addNodeAt(Utils
                .rangeChooser(bundle.getString("displayrecurringeventsinrange") + " (" + ContactTextUtils.formatMessage(bundle.getString("plusminusmonths"), new Object[]{"x"}) + ")",
                        "searchrecurringrange", 12, 0, 120), null, 0);
        this.paneRows.addNodeAt(Utils
                .checkBox(bundle.getString("supportAndOrInSearch"),"searchandor", false), null, 0);
        {
            Label label = new Label(bundle.getString("supportAndOrInSearchHint"));
            // Wrapping at a 500 pixel maximum width keeps the long hint from widening the column.
            label.setWrapText(true);
            label.setMaxWidth(500);
            this.paneRows.addNodeAt(label, null, 0);
        }
        if(layoutContext.database.hasMacAccount()) {
            this.paneRows.addSectionHeader(bundle.getString("accounttypemac"));
            this.paneRows.addNodeAt(Utils
                    .rangeChooser(bundle.getString("searchrangemacoscalendars") + " (" + ContactTextUtils.formatMessage(bundle.getString("plusminusmonths"), new Object[]{"x"}) + ")",
                            "searchmacrange", 12, 0, 120), null, 0);
        }
    }
}
