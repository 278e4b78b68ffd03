/*
 * When the Timer fires, re-enables the setup controller's Next button on the JavaFX thread.
 */
package com.prilelia.desktop.controller

import java.util.TimerTask
import javafx.application.Platform

class EnableNextButtonTask(private val controller: SetupController) : TimerTask() {
    override fun run() {
        // TimerTask runs on the Timer's thread, so the UI change is queued through runLater.
        Platform.runLater { controller.buttonNext.isDisable = false }
    }
}
