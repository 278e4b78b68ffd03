/*
 * Timer task that prints the page anyway if loading has not succeeded before the timeout, sharing
 * the flag with PrintLoadListener.
 */
package com.prilelia.desktop.controller

import java.util.TimerTask
import javafx.print.PrinterJob
import javafx.scene.web.WebView
import kotlin.jvm.internal.Ref

class PrintTimeoutTask(private val handled: Ref.BooleanRef, private val webView: WebView, private val job: PrinterJob) : TimerTask() {
    override fun run() {
        if (!handled.element) {
            handled.element = true
            HtmlPrinterCompanion.runPrintLater(webView, job)
        }
    }
}
