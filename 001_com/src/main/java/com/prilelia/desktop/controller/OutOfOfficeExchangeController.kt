/*
 * Backs a dialog that reads and writes Exchange out-of-office settings for one mail account.
 * Assigning the account starts a background thread that builds an ExchangeMailAdapter and resolves
 * the user's name. That thread then fetches the current settings for the first match and fills the
 * form on the JavaFX thread, hiding the progress overlay. Saving shows the overlay, converts the
 * pickers to instants in the database time zone, and writes the same settings to every resolved
 * mailbox on another thread before hiding the window. The adapter created by loading is shared
 * state that saving needs, so a save is only valid after a load has finished.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.ProgramSettingsHolder
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.network.exchange.ExchangeMailAdapter
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.view.DateTimePicker
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.net.URL
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Date
import java.util.ResourceBundle
import javafx.application.Platform
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.CheckBox
import javafx.scene.control.TextArea
import javafx.scene.layout.StackPane
import microsoft.exchange.webservices.data.core.enumeration.property.OofExternalAudience
import microsoft.exchange.webservices.data.core.enumeration.property.OofState
import microsoft.exchange.webservices.data.misc.availability.OofReply
import microsoft.exchange.webservices.data.misc.availability.TimeWindow
import microsoft.exchange.webservices.data.property.complex.availability.OofSettings

class OutOfOfficeExchangeController : ProgramSettingsAware2, Initializable {

    /**
     * Reads and writes go through the holder, which stores the actual LayoutContext.
     */
    val programSettings: LayoutContext
        get() {
            return programSettingsHolder.programSettings
        }
    override fun setProgramSettings(value: LayoutContext) {
            programSettingsHolder.programSettings = value
        }
    private val programSettingsHolder = ProgramSettingsHolder()

    @FXML
    lateinit var dateStart: DateTimePicker

    @FXML
    lateinit var dateEnd: DateTimePicker

    @FXML
    lateinit var textAreaInternal: TextArea

    @FXML
    lateinit var textAreaExternal: TextArea

    @FXML
    lateinit var checkSendAutomaticReply: CheckBox

    @FXML
    lateinit var stackPaneProgress: StackPane

    /**
     * Every assignment, including null, starts a new load thread. A null account fails at the
     * non-null assertion in loadOofSettings, and the error dialog is shown.
     */
    var account: MailAccount? = null
        set(value) {
            field = value
            Thread { loadOofSettings(this, value) }.start()
        }

    /**
     * Assigned only by loadOofSettings on its background thread. Until then, reading it throws,
     * which saveOofSettings catches and reports.
     */
    lateinit var exchangeMailSync: ExchangeMailAdapter


    override fun initialize(location: URL, resources: ResourceBundle) {

    }

    fun onSave(event: ActionEvent) {
        stackPaneProgress.isVisible = true
        // The zone is read here on the JavaFX thread and passed in, so the worker thread does not
        // need to touch the settings object.
        val timeZoneId = programSettings.database.timeZone.toZoneId()
        Thread { saveOofSettings(this, timeZoneId) }.start()
    }

    companion object {

        private fun saveOofSettings(controller: OutOfOfficeExchangeController, timeZoneId: ZoneId) {
            try {
                val exchangeMailSync = controller.exchangeMailSync
                // Picker values are local times interpreted in the database zone; for example,
                // 09:00 in a UTC+2 zone becomes 07:00 UTC.
                val startDate = Date.from(controller.dateStart.dateTimeValue.atZone(timeZoneId).toInstant())
                val endDate = Date.from(controller.dateEnd.dateTimeValue.atZone(timeZoneId).toInstant())
                val internalReplyMessage = controller.textAreaInternal.text
                val externalReplyMessage = controller.textAreaExternal.text
                // Scheduled makes the reply active only within the duration window; an unchecked
                // box disables it.
                val state = if (controller.checkSendAutomaticReply.isSelected) OofState.Scheduled else OofState.Disabled
                // resolveName can return several matches, and each one receives the same settings.
                exchangeMailSync
                        .exchangeService
                        .resolveName(exchangeMailSync.connection.userName)
                        .forEach { nameResolution ->
                            val primarySmtpAddress = nameResolution.mailbox.address
                            exchangeMailSync
                                    .exchangeService
                                    .setUserOofSettings(primarySmtpAddress, OofSettings().apply {
                                        this.state = state
                                        duration = TimeWindow(startDate, endDate)
                                        internalReply = OofReply.getOofReplyFromString(internalReplyMessage)
                                        externalReply = OofReply.getOofReplyFromString(externalReplyMessage)
                                        // External replies are always sent to all outside senders,
                                        // whatever the earlier setting was.
                                        this.externalAudience = OofExternalAudience.All
                                    })
                        }
                // The window is hidden only after all writes succeed; an exception skips this and
                // shows an error instead.
                Platform.runLater { hideWindow(controller) }
            } catch (e: Exception) {
                DialogUtils.showError(e)
            }
        }

        private fun hideWindow(controller: OutOfOfficeExchangeController) {
            controller.dateStart.scene.window.hide()
        }

        /**
         * Only the first name resolution is used for reading. If there is none, settings stay null
         * and the form only clears the checkbox.
         */
        private fun loadOofSettings(controller: OutOfOfficeExchangeController, account: MailAccount?) {
            try {
                controller.exchangeMailSync = ExchangeMailAdapter(account!!, MailManager.getMailStorage(), controller.programSettings.bundle)
                val primaryNameResolution = controller.exchangeMailSync
                        .exchangeService
                        .resolveName(controller.exchangeMailSync.connection.userName)
                        .firstOrNull()
                val settings = if (primaryNameResolution != null) controller.exchangeMailSync.exchangeService.getUserOofSettings(primaryNameResolution.mailbox.address) else null
                Platform.runLater { updateUi(settings, controller) }
            } catch (e: Exception) {
                DialogUtils.showError("Out Of Office", e)
            }

        }

        private fun updateUi(settings: OofSettings?, controller: OutOfOfficeExchangeController) {
            if (settings == null) {
                controller.checkSendAutomaticReply.isSelected = false
            } else {
                // Any state other than Disabled, including Enabled, ticks the box, so saving
                // afterwards writes Scheduled with the shown window.
                controller.checkSendAutomaticReply.isSelected = settings.state != OofState.Disabled
                // Reverses the save conversion with the same database zone, so an unchanged form
                // saves back the same instants.
                controller.dateStart.dateTimeValue = LocalDateTime.ofInstant(Instant.ofEpochMilli(settings.duration.startTime.time), controller.programSettings.database.timeZone.toZoneId())
                controller.dateEnd.dateTimeValue = LocalDateTime.ofInstant(Instant.ofEpochMilli(settings.duration.endTime.time), controller.programSettings.database.timeZone.toZoneId())
                controller.textAreaInternal.text = settings.internalReply.message
                controller.textAreaExternal.text = settings.externalReply.message
            }
            // Reached in both branches, so a successful load always removes the overlay.
            controller.stackPaneProgress.isVisible = false
        }
    }
}
