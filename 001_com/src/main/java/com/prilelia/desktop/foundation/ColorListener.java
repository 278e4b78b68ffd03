/*
 * Callback that receives a JavaFX Color each time colorChanged is called.
 */
package com.prilelia.desktop.foundation;

import javafx.scene.paint.Color;

public interface ColorListener {
    void colorChanged(Color color);
}
