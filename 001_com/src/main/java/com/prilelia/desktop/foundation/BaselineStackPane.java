/*
 * StackPane that always reports a baseline offset of 10.0, whatever its children or size.
 */
package com.prilelia.desktop.foundation;

import javafx.scene.Node;
import javafx.scene.layout.StackPane;

final class BaselineStackPane extends StackPane {
    BaselineStackPane(Node... children) {
        super(children);
    }

    public final double getBaselineOffset() {
        return 10.0D;
    }
}
