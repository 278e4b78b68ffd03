/*
 * Shows an Exchange attachment's name and type, downloads the attachment on a background thread
 * and opens the result with the system browser. setParameters must run after FXML injection and
 * after setProgramSettings: it reads the account id from the attachment URL and starts the worker.
 * The worker builds an ExchangeCalendarSyncManager and hands the downloaded file back to the
 * JavaFX thread, which either opens it or reports a failure and then closes the window.
 */
package com.prilelia.desktop.controller

import com.prilelia.common.exchange.ExchangeCalendarSyncManager
import com.prilelia.desktop.foundation.ContactTextUtils
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.ProgramSettingsHolder
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.Attachment
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.prilelia.notshared.CalendarSettings
import java.io.File
import java.net.URI
import java.net.URL
import java.util.ResourceBundle
import javafx.application.Platform
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Label

class ExchangeAttachmentDownloadController: ProgramSettingsAware2, Initializable {
    override fun setProgramSettings(programSettings: LayoutContext) {
        model.setProgramSettings(programSettings)
    }

    fun getProgramSettings(): LayoutContext {
        return model.getProgramSettings()
    }

    /**
     * Holds the settings passed to setProgramSettings; both accessors delegate to it.
     */
    private val model: ProgramSettingsHolder = ProgramSettingsHolder()

    @FXML
    lateinit var labelFilename: Label

    @FXML
    lateinit var labelSize: Label

    @FXML
    lateinit var labelType: Label

    override fun initialize(location: URL?, resources: ResourceBundle?) {
    }

    companion object {
        /**
         * Runs on the JavaFX thread; a null file counts as a failed download, and the window is
         * hidden in both cases.
         */
        private fun onDownloadFinished(file: File?, controller: ExchangeAttachmentDownloadController) {
            if (file != null) {
                Browser.openURLWithSystemBrowser(file.toURI())
            } else {
                DialogUtils.showError("Download failed")
            }

            controller.labelFilename.scene.window.hide()
        }

        /**
         * Runs on the worker thread. A null account fails at account!! and, like any other
         * exception here, is printed and reported through DialogUtils instead of reaching
         * onDownloadFinished.
         */
        private fun downloadAttachment(controller: ExchangeAttachmentDownloadController, account: Account?, attachment: Attachment, event: Event) {
            try {
                val db = controller.getProgramSettings().calendarData
                val manager = ExchangeCalendarSyncManager(db, account!!, controller.getProgramSettings() as CalendarSettings)
                val originalEventId: String = event.identifier
                val file = manager.downloadAttachment(attachment, originalEventId, ExchangeAttachmentProgressListener(controller))

                Platform.runLater { onDownloadFinished(file, controller) }
            } catch (e: Exception) {
                e.printStackTrace()
                DialogUtils.showError("Exchange Attachments", e)
            }
        }
    }

    fun setParameters(attachment: Attachment, event: Event) {
        labelFilename.text = attachment.title
        labelType.text = attachment.mimeType

        val uri = URI.create(attachment.fileUrl)
        val urlParams = ContactTextUtils.parseUrlQuery(uri.query)
        // For a query of account=3 this gives "3" and then the account with key 3; if the
        // parameter is missing, parseInt throws here, before any thread starts.
        val accountId = urlParams["account"]
        val account = getProgramSettings().calendarData.getAccountByPk(Integer.parseInt(accountId))

        Thread {
            downloadAttachment(this, account, attachment, event)
        }.start()
    }
}
