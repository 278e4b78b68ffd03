/*
 * Groups three separate helpers: Message expands typed text shortcuts, the companion logs sync
 * messages tagged with a MessageType, and runThrottled limits how often an action runs. Message
 * adds each typed character to a buffer and asks ShortcutRegistry for a match after each one. On a
 * match it clears the buffer and passes the replacement to the IndexedTextListener on the JavaFX
 * thread.
 */
package com.prilelia.notshared

import com.prilelia.desktop.foundation.IndexedTextListener
import com.prilelia.desktop.foundation.ShortcutRegistry
import com.prilelia.desktop.model.db.Shortcut
import com.prilelia.desktop.network.contacts.InputBuffer
import java.util.logging.Logger
import javafx.application.Platform
import javafx.scene.input.KeyEvent

open class LogMemSync {

    open class Message(private val shortcutExpanderKeyListenerExecute: IndexedTextListener) {

        enum class MessageType {
            UPLOAD_CREATE, UPLOAD_MODIFY, UPLOAD_DELETE,
            DOWNLOAD_CREATE, DOWNLOAD_MODIFY, DOWNLOAD_DELETE, DOWNLOAD_CALENDAR_CREATED, DOWNLOAD_CALENDAR_DELETED,
            DOWNLOAD_OVERWRITE_CHANGES, ERROR
        }

        private val buffer = InputBuffer()

        open fun onKeyTyped(e: KeyEvent) {
            // Events with empty text do not change the buffer.
            if (e.text.isNotEmpty()) {

                // Only add new characters.
                buffer.append(e.text)

                ShortcutRegistry.findShortcut(buffer)?.let {
                    buffer.clear()
                    // The buffer is cleared before the expansion runs. The captured event supplies
                    // the triggering character, which is added back after the replacement.
                    Platform.runLater { expandShortcut(it, e) }
                }


                // Reset buffer in case any of the following keys are pressed:
                // * RETURN
                // * NEW_LINE
                // * CMD/CTRL + BACK_SPACE
                if (e.text == "\r"
                    || e.text == "\n"
                    || (e.text == "\b") && (e.isControlDown || e.isMetaDown)) {
                    buffer.clear()
                }
            }
        }

        // Replaces the typed search text (plus the triggering character) with the shortcut's replacement.
        private fun expandShortcut(replacement: Shortcut, e: KeyEvent) {
            // For example, with search "btw" and a space as the trigger, the listener receives 4
            // and "by the way " when the replacement is "by the way".
            shortcutExpanderKeyListenerExecute.accept(replacement.search.length + 1, replacement.replacement + e.text)
        }
    }

    companion object {

        @JvmStatic
        fun logMessage(type: Message.MessageType, s: String) {
            writeLog(type.name + ": " + s)
        }

        /**
         * Each message goes both to standard output and to the global java.util.logging logger at
         * INFO level.
         */
        private fun writeLog(s: String) {
            println(s)
            Logger.getGlobal().info(s)
        }

    }

    /**
     * Starts at zero, so the first call always runs.
     */
    private var nextRunMillis: Long = 0

    // Runs the action at most once per l milliseconds.
    open fun runThrottled(intervalMillis: Long, action: () -> Unit) {
        // The comparison is strict. With intervalMillis 1000 and a run at 5000, nextRunMillis
        // becomes 6000, so a call at 6000 is skipped and a call at 6001 runs.
        if (System.currentTimeMillis() > nextRunMillis) {
            nextRunMillis = System.currentTimeMillis() + intervalMillis
            action()
        }
    }
}
