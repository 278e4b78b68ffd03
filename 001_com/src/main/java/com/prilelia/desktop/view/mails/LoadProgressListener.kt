/*
 * Tracks page loads in DialogUtils.loadingCount while the editor is uninitialized. SCHEDULED
 * increments it. SUCCEEDED, CANCELLED or FAILED decrement it, but never below zero.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.foundation.DialogUtils
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.concurrent.Worker

class LoadProgressListener(private val editor: HtmlMailEditor) : ChangeListener<Worker.State> {
    override fun changed(observable: ObservableValue<out Worker.State>?, oldValue: Worker.State?, newValue: Worker.State?) {
        // Once initialized, any state change resets the count to zero.
        if (!editor.initialized) {
            if (newValue == Worker.State.SCHEDULED)
                DialogUtils.loadingCount++

            if ((newValue == Worker.State.SUCCEEDED) || (newValue == Worker.State.CANCELLED) || (newValue == Worker.State.FAILED)) {
                if (DialogUtils.loadingCount > 0)
                    DialogUtils.loadingCount--
            }
        }
        else
            DialogUtils.loadingCount = 0
    }
}
