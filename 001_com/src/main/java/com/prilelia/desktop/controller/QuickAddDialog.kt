/*
 * Turns a line of free text into a new calendar event. onOK posts the text and the database time
 * zone to a remote parser and maps the JSON reply to ParsedQuickAddEvent. It then hands the title,
 * location and optional start date to the layout's createEvent action before closing the dialog.
 * initialize shows the hint and defers focusing the text field with Platform.runLater.
 */
package com.prilelia.desktop.controller

import com.prilelia.common.http.HttpHelper
import com.prilelia.common.json.ParsedQuickAddEvent
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.ProgramSettingsHolder
import com.prilelia.desktop.network.NewEventData
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.net.URL
import java.util.Date
import java.util.ResourceBundle
import javafx.application.Platform
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Label
import javafx.scene.control.TextField
import org.apache.commons.lang.StringUtils
import org.codehaus.jackson.map.DeserializationConfig
import org.codehaus.jackson.map.ObjectMapper

class QuickAddDialog : ProgramSettingsAware2, Initializable {

    val programSettings: LayoutContext
        get() = this.settingsHolder.programSettings
    private val settingsHolder = ProgramSettingsHolder()

    @FXML
    var tfText: TextField? = null
    @FXML
    var labelQuickAddHint: Label? = null

    override fun setProgramSettings(programSettings: LayoutContext) {
        this.settingsHolder.programSettings = programSettings
    }

    override fun initialize(location: URL?, resources: ResourceBundle?) {
        // Show the quick-add hint
        this.labelQuickAddHint?.isVisible = (true)

        // Focus the text field
        Platform.runLater { focusTextField(this) }
    }

    /**
     * Blank or whitespace-only text does nothing and leaves the dialog open; the HTTP request and
     * the parsing run synchronously on the calling thread, and any exception thrown there
     * propagates out of this handler.
     */
    fun onOK(actionEvent: ActionEvent) {
        val text = tfText!!.text
        if (!StringUtils.isBlank(text)) {


            val timezone = programSettings.database.timeZone.id
            val mailBody = text
            val parameters = hashMapOf(
                    "tz" to timezone,
                    "m" to mailBody)

            // Form fields are tz, the time-zone id such as Europe/Berlin, and m, the raw text; the
            // reply is parsed as JSON below.
            val result = HttpHelper.postForm(
                    "https://parser.example/android/parser/forward.php",
                    parameters)

            val om = ObjectMapper()
            val rootNode = om.readTree(result)

            // Disabled after readTree but before readValue, which is the step that maps onto the
            // bean, so extra fields in the reply are ignored there.
            om.deserializationConfig.disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES)

            val parsedEvent = om.readValue(rootNode, ParsedQuickAddEvent::class.java)

            val template = NewEventData().setTitle(parsedEvent.title).setLocation(parsedEvent.location)

            // A startTime of 0 is treated as absent and the template keeps its default start;
            // otherwise it is read as Unix seconds, so 1700000000 becomes a Date of 1700000000000
            // ms.
            if (parsedEvent.startTime != 0L) {

                template.setStartDate(Date(parsedEvent.startTime * 1000))

            }

            programSettings.actions.createEvent(null, template)

            // Reached only when posting and parsing did not throw, so the dialog closes only after
            // the event action has been invoked.
            DialogUtils.closeWindow(tfText!!)
        }
    }

    companion object {

        /**
         * Called through Platform.runLater from initialize, so focus is requested on a later FX
         * cycle after initialize has returned.
         */
        private fun focusTextField(dialog: QuickAddDialog) {
            dialog.tfText!!.requestFocus()
        }
    }
}
