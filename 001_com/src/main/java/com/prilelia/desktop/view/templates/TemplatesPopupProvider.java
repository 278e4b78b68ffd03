/*
 * Supplies a popup with a fresh template tree region and the window it belongs to, taken from the
 * given pane's scene.
 */
package com.prilelia.desktop.view.templates;

import com.prilelia.desktop.model.db.NodeColorBinding;
import com.prilelia.desktop.view.OwnerWindowProvider;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.stage.Window;

final class TemplatesPopupProvider implements OwnerWindowProvider {
    private LayoutContext settings;
    private Pane pane;
    private TemplatesTreeViewSelectController controller;

    TemplatesPopupProvider(
            TemplatesTreeViewSelectController controller,
            LayoutContext settings,
            Pane pane
    ) {
        this.controller = controller;
        this.settings = settings;
        this.pane = pane;
    }

    @Override
    public final Region getRegion() {
        // Each call builds a new tree controller with its own color binding; nothing is cached.
        return new TemplatesTreeViewController(settings, new NodeColorBinding());
    }

    @Override
    public final Window getWindow2() {
        // The pane must already be in a scene that is shown in a window.
        return pane.getScene().getWindow();
    }
}
