/*
 * One-shot listener. On a SUCCEEDED state it schedules, on the FX thread, its own removal, makes
 * the links delegate editable, then runs the optional callback.
 */
package com.prilelia.desktop.view.mails

import javafx.application.Platform
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.concurrent.Worker
import javafx.scene.web.WebView

class LoadSucceededListener(private val webView: WebView, private val editor: HtmlMailEditor, private val onLoaded: (() -> Unit)?) : ChangeListener<Worker.State> {
    override fun changed(p0: ObservableValue<out Worker.State>?, oldValue: Worker.State?, newValue: Worker.State?) :Unit {
        if (newValue == Worker.State.SUCCEEDED) {
            Platform.runLater { removeListenerAndRun(webView, this, editor, onLoaded) }
        }
    }

    private fun removeListenerAndRun(webView: WebView, listener: LoadSucceededListener, editor: HtmlMailEditor, function: (() -> Unit)?) {
        // Removal comes before the callback, so a load the callback starts does not reach this
        // listener.
        webView.engine.loadWorker.stateProperty().removeListener(listener)
        editor.htmlLinksDelegate.setEditable(true)

        function?.invoke()
    }
}
