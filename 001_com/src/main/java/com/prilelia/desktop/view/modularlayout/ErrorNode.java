/*
 * Minimal module pane loaded from anchorpane.fxml, named "Error" in every layout context and
 * reporting no settings, since getSettingsString returns null.
 */
package com.prilelia.desktop.view.modularlayout;

import com.prilelia.desktop.model.db.NodeColorBinding;
import com.prilelia.desktop.view.custom.ModuleBasePane;

public class ErrorNode extends ModuleBasePane {
    public ErrorNode(LayoutContext layoutContext, NodeColorBinding nodeColorBinding) {
        super(layoutContext, nodeColorBinding);
    }

    @Override
    public final String getXMLFilename() {
        return "/com/prilelia/desktop/controller/anchorpane.fxml";
    }

    @Override
    public String getSettingsString() {
        return null;
    }

    @Override
    public String getNodeName(LayoutContext layoutContext) {
        return "Error";
    }
}
