/*
 * Prints an HTML fragment by loading it into an off-screen WebView and printing once loading ends.
 * After the user confirms the print dialog, a load listener and a 45-second timer race to print. A
 * shared BooleanRef lets only the first of them print. Both hand the work to runPrintLater, so
 * printing and ending the job happen on the JavaFX application thread.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.ConfigException
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.persistency.PropertyUtils
import java.util.Timer
import javafx.application.Platform
import javafx.print.PageLayout
import javafx.print.PrinterJob
import javafx.scene.web.WebView
import javafx.stage.Window
import kotlin.jvm.internal.Ref

class HtmlPrinterCompanion {
    companion object HtmlPrinter {
        fun printHtml(html: String, owner: Window, jobName: String, pageLayout: PageLayout?) {
            // A null job, as when no printer is available, raises ConfigException before any
            // dialog is shown.
            val job = PrinterJob.createPrinterJob() ?: throw ConfigException()
            val fontProperty = PropertyUtils.getFontProperty("printfontsize", "12:0")
            job.jobSettings.jobName = jobName
            // A layout rejected with IllegalArgumentException is logged, and the job keeps its
            // default layout.
            try {
                pageLayout?.let {
                    job.jobSettings.pageLayout = it
                }
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
            // If the dialog is cancelled, nothing is loaded or printed.
            if (job.showPrintDialog(owner)) {
                val webView = WebView()
                DialogUtils.configureWebView(webView)
                // set once the page is printed, either after loading or after the timeout
                val handled = Ref.BooleanRef()
                webView.engine.loadWorker.stateProperty().addListener(PrintLoadListener( handled, webView, job))
                Timer().schedule(PrintTimeoutTask( handled, webView, job), 45000)
                // The configured print font family comes first, with Roboto and sans-serif as
                // fallbacks; the same style is repeated for tables.
                val style = "font-family:${fontProperty.family},Roboto,sans-serif; font-size: ${fontProperty.size}px"
                webView.engine.loadContent("<html><head></head><body style=\"$style\">$html</body><style>table {$style}</style>", "text/html")
            }
        }

        private fun printAndEndJob(webView: WebView, job: PrinterJob) {
            webView.engine.print(job)
            job.endJob()
        }

        internal fun runPrintLater(webView: WebView, job: PrinterJob) {
            Platform.runLater {
                printAndEndJob(webView, job)
            }
        }
    }
}
