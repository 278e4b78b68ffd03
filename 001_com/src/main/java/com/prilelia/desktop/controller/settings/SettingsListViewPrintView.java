package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.view.custom.BasePaneRowsVBox;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import java.util.ResourceBundle;

/**
 * The print settings: the font of printed text (the other print options are chosen in the print dialog).
 */
public class SettingsListViewPrintView extends BasePaneRowsVBox {

    public SettingsListViewPrintView(LayoutContext layoutContext) {
        super(layoutContext.bundle);

        final ResourceBundle bundle = layoutContext.bundle;
        this.paneRows.addNodeAt(Utils.fontPicker(bundle.getString("font"), "printfontsize", "12:0", bundle), null, 0);
    }
}
