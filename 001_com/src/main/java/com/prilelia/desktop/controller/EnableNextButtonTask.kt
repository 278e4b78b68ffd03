/*
 * Timer task that, when run, re-enables the setup controller's Next button.
 */
package com.prilelia.desktop.controller

import java.util.TimerTask

class EnableNextButtonTask(private val controller: SetupController) : TimerTask() {
    override fun run() {
        controller.buttonNext.isDisable = false
    }
}
