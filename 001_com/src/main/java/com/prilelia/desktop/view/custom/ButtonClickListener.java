package com.prilelia.desktop.view.custom;

import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;

/**
 * Listener for button actions.
 */
public interface ButtonClickListener {

    // called on a background thread when the button is clicked - this might take a while to execute
    void onButtonClicked(Button button, ProgressIndicator progress);
}
