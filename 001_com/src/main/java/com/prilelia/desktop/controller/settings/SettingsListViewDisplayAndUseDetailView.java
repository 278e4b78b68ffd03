package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.view.custom.BasePaneRowsVBox;

import java.util.ResourceBundle;

/**
 * The settings of the detail view (the preferences the detail view reads, with its defaults).
 */
public class SettingsListViewDisplayAndUseDetailView extends BasePaneRowsVBox {

    /**
     * @param hasDetailPane whether the layout shows the details in a pane; else they open in a window
     */
    public SettingsListViewDisplayAndUseDetailView(ResourceBundle bundle, boolean hasDetailPane) {
        super(bundle);

        paneRows.addNodeAt(Utils.fontPicker(bundle.getString("font"), "detailfonttitle", "20:0:Normal:Roboto", bundle), null, 0);
        if (!hasDetailPane) {
            // a new window for each event shown
            paneRows.addNodeAt(Utils.checkBox(bundle.getString("popupwindow"), "detailindwin", false), null, 0);
        }
    }
}
