package com.prilelia.desktop.view.modularlayout;

import com.prilelia.desktop.model.db.NodeColorBinding;

/**
 * A view that can be placed into the modular layout.
 */
public interface ModuleContent {
    /** The module's own settings, stored with its layout node (null: none). */
    String getSettingsString();

    /** The name shown for the module while the layout is edited. */
    String getNodeName(LayoutContext layoutContext);

    NodeColorBinding getBaseSettings();
}
