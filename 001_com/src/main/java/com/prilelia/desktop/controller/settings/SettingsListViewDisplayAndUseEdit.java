/*
 * Builds the edit view settings page with four check boxes, one per section of the edit view, each
 * on its own key and each passed true.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.view.custom.BasePaneRowsVBox;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.util.ResourceBundle;

/**
 * The settings of the edit view: which sections it shows (reminders, privacy, free/busy, attachments).
 */
public class SettingsListViewDisplayAndUseEdit extends BasePaneRowsVBox {

    public SettingsListViewDisplayAndUseEdit(LayoutContext layoutContext) {
        super(layoutContext.bundle);

        final ResourceBundle bundle = layoutContext.bundle;

        // Each key is separate, so every section is switched on its own. Adding a section means
        // adding a row with a new key here.
        paneRows.addNodeAt(Utils.checkBox(bundle.getString("edit_reminder"), "editsecrem", true), null, 0);
        paneRows.addNodeAt(Utils.checkBox(bundle.getString("edit_privacy"), "editsecpriv", true), null, 0);
        paneRows.addNodeAt(Utils.checkBox(bundle.getString("freebusy"), "editsecfreebusy", true), null, 0);
        paneRows.addNodeAt(Utils.checkBox(bundle.getString("attachments"), "editattachments", true), null, 0);
    }
}
