package com.prilelia.desktop.view.modularlayout;

import com.prilelia.desktop.model.db.NodeColorBinding;

import javafx.scene.Node;

/**
 * Creates the view of a module from its stored settings.
 */
public interface ModuleFactory {
    Node createView(String settings, NodeColorBinding nodeColorBinding);
}
