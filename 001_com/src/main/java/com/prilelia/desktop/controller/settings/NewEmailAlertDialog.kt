/*
 * Shows a single incoming email in a popup. setEmail appends a sender label and a bold subject
 * label to the injected VBox, and onClose hides the window that holds that box. Program settings
 * are only stored in a ProgramSettingsHolder and handed back unchanged. Both setEmail and onClose
 * need the FXML loader to have injected vBoxEmail first, or the lateinit access throws.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.controller.AppUtils
import com.prilelia.desktop.controller.ProgramSettingsAware
import com.prilelia.desktop.model.ProgramSettingsHolder
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.net.URL
import java.util.ResourceBundle
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Label
import javafx.scene.layout.VBox
import javafx.scene.text.Font
import javafx.scene.text.FontWeight

/*
    An alert popup for a new email
 */
class NewEmailAlertDialog : ProgramSettingsAware, Initializable {

    private val settingsModel = ProgramSettingsHolder()
    fun getProgramSettings(): LayoutContext {
        return settingsModel.getProgramSettings()
    }

    override fun setProgramSettings(programSettings: LayoutContext) {
        settingsModel.setProgramSettings(programSettings)
    }

    @FXML
    lateinit var vBoxEmail: VBox

    override fun initialize(location: URL?, resources: ResourceBundle?) {
    }

    /**
     * Each call appends two more labels, so a second call stacks another email under the first
     * instead of replacing it.
     */
    fun setEmail(mailMessage: MailMessage) {
        // add sender
        vBoxEmail.children.add(Label(AppUtils.formatEmailAddresses(mailMessage.mailFrom)))

        // add subject
        vBoxEmail.children.add(Label(mailMessage.subject).apply {
            font = Font.font("Helvetica", FontWeight.BOLD, 16.0)
        })

    }

    /*
        Close the window
     */
    fun onClose(actionEvent: ActionEvent) {
        vBoxEmail.scene.window.hide()
    }
}
