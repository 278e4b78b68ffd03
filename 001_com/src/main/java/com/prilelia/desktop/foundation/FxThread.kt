package com.prilelia.desktop.foundation

import javafx.application.Platform
import java.util.concurrent.CountDownLatch

/**
 * Runs code on the JavaFX application thread.
 */
object FxThread {
    /**
     * Runs the action on the JavaFX application thread and returns when it has finished; exceptions of the
     * action are rethrown to the caller.
     */
    @JvmStatic
    fun runAndWait(action: () -> Unit) {
        if (Platform.isFxApplicationThread()) {
            action()
            return
        }
        val done = CountDownLatch(1)
        var error: Throwable? = null
        Platform.runLater {
            try {
                action()
            } catch (e: Throwable) {
                error = e
            } finally {
                done.countDown()
            }
        }
        done.await()
        error?.let { throw it }
    }
}
