/*
 * Prints the loaded page once the WebView's load worker reaches SUCCEEDED, unless the timeout task
 * has already printed it.
 */
package com.prilelia.desktop.controller

import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.concurrent.Worker
import javafx.print.PrinterJob
import javafx.scene.web.WebView
import kotlin.jvm.internal.Ref

class PrintLoadListener(private val handled: Ref.BooleanRef, private val webView: WebView, private val job: PrinterJob) : ChangeListener<Worker.State> {
    override fun changed(observableValue: ObservableValue<out Worker.State>?, oldState: Worker.State?, newState: Worker.State?) {
        if (newState == Worker.State.SUCCEEDED && !handled.element) {
            // The flag is set and the listener removed first, so later state changes cannot print
            // the page a second time.
            handled.element = true
            webView.engine.loadWorker.stateProperty().removeListener(this)

            HtmlPrinterCompanion.runPrintLater(webView, job)
        }
    }
}
