/*
 * Single-method callback that receives a JavaFX node on completion.
 */
package com.prilelia.desktop.view;

import javafx.scene.Node;

public interface SyncFinishHandler {

    void finished(Node node);
}
