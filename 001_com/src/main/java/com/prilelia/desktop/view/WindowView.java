/*
 * Lifecycle contract for a window: initialize, scene, activity check, close.
 */
package com.prilelia.desktop.view;

import javafx.scene.Scene;

public interface WindowView {

    void initialize();
    void close();
    boolean isActive();
    void setScene(Scene scene);

}
