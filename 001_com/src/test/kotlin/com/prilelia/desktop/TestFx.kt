package com.prilelia.desktop

import javafx.application.Platform

/** Starts the JavaFX thread once for the tests that need it (the program's own start does it in PrileLia). */
object TestFx {

    fun start() {
        try {
            Platform.startup {}
        } catch (e: IllegalStateException) {
            // already started
        }
    }
}
