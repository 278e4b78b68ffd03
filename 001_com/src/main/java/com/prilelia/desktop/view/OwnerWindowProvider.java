/*
 * Gives access to a region and a window from its implementer.
 */
package com.prilelia.desktop.view;

import javafx.scene.layout.Region;
import javafx.stage.Window;

public interface OwnerWindowProvider {

    Region getRegion();
    Window getWindow2();
}
