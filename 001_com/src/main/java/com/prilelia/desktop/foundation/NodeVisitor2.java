/*
 * Callback called with one JavaFX Node at a time.
 */
package com.prilelia.desktop.foundation;

import javafx.scene.Node;

public interface NodeVisitor2 {
    void onNode(javafx.scene.Node node);
}
