package com.prilelia.desktop

import java.util.concurrent.CountDownLatch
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

    /** Runs the action on the JavaFX thread and waits for it. */
    fun onFxThread(action: () -> Unit) {
        val done = CountDownLatch(1)
        Platform.runLater { try { action() } finally { done.countDown() } }
        done.await()
    }
}
