/*
 * Edits an account's POP3 deletion settings in a dialog. Assigning mailAccount copies its values
 * into the checkbox and the text field, and onSave writes them back, stores the account through
 * MailManager's account store and closes the window. The days field is only editable while the
 * checkbox is ticked.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.model.ProgramSettingsHolder
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.net.URL
import java.util.ResourceBundle
import javafx.beans.binding.Bindings
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.CheckBox
import javafx.scene.control.TextField

class POP3SettingsController : ProgramSettingsAware2, Initializable {
    val programSettings: LayoutContext
        get() = settingsHolder.programSettings
    private val settingsHolder = ProgramSettingsHolder()

    @FXML
    lateinit var checkboxDeleteMessages: CheckBox

    @FXML
    lateinit var tfDeleteAfterDays: TextField


    /**
     * Assign only after FXML injection, since the setter writes straight into the lateinit
     * controls; assigning null fails at the !! check.
     */
    var mailAccount: MailAccount? = null
        set(value) {
            field = value
            checkboxDeleteMessages.isSelected = value!!.isPop3deletemessages
            // A missing day count is shown as 30, but the account itself stays null until a valid
            // number is saved.
            tfDeleteAfterDays.setText((value.pop3deleteafterxdays ?: 30).toString())
        }


    override fun setProgramSettings(programSettings: LayoutContext) {
        settingsHolder.programSettings = programSettings
    }


    override fun initialize(location: URL?, resources: ResourceBundle?) {
        tfDeleteAfterDays.disableProperty().bind(Bindings.not(checkboxDeleteMessages.selectedProperty()))
    }

    fun onSave(actionEvent: ActionEvent) {
        mailAccount?.also {
            it.isPop3deletemessages = checkboxDeleteMessages.isSelected
            // Unparseable input keeps the previous value: " 14 " stores 14, while "" or "two"
            // leaves the stored count unchanged, which may be null.
            it.pop3deleteafterxdays = tfDeleteAfterDays.text.trim().toIntOrNull() ?: it.pop3deleteafterxdays
            MailManager.mailStorage.accountStore.save(it)
        }
        // The window closes even when no account was set, in which case nothing is saved.
        checkboxDeleteMessages.scene.window.hide()
    }

}
