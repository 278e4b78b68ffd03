/*
 * Callback for code that reacts to the button pressed in a JavaFX alert.
 */
package com.prilelia.desktop.foundation;

import javafx.scene.control.ButtonType;

public interface AlertButtonListener {
    public void onAlertButtonClicked(ButtonType buttonPressed);
}
