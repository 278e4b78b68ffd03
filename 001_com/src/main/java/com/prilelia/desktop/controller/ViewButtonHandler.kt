package com.prilelia.desktop.controller

import javafx.scene.control.ToggleButton

/** What a calendar view button of the main window does when clicked. */
fun interface ViewButtonHandler {
    fun onButtonClicked(button: ToggleButton)
}
