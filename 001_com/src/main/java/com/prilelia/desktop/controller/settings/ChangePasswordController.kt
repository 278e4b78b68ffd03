/*
 * Dialog controller that shows a username with an editable password field, and on save hands the
 * typed text to a listener and closes its window. The caller fills the fields through
 * setUsernamePassword after FXML loading and may attach a validator that decides whether saving is
 * allowed. Cancel closes the window without calling any listener.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.prilelia.desktop.controller.ProgramSettingsAware2
import com.prilelia.desktop.model.ProgramSettingsHolder

import java.net.URL
import java.util.ResourceBundle

import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Label
import javafx.scene.control.TextField

class ChangePasswordController: ProgramSettingsAware2, Initializable {

    private val settingsHolder = ProgramSettingsHolder()
    val programSettings: LayoutContext get() = settingsHolder.programSettings
    override fun setProgramSettings(value: LayoutContext) { settingsHolder.programSettings = value }

    var passwordChangedListener: PasswordChangeListener? = null
    var canSaveCheckListener: PasswordValidator? = null

    @FXML
    public lateinit var labelUsername: Label

    @FXML
    public lateinit var tfPassword: TextField

    /**
     * Call only after FXML injection; before it the lateinit fields throw on access.
     */
    fun setUsernamePassword(username: String, password: String) {
        labelUsername.text = username
        tfPassword.text = password
    }

    /**
     * Nothing to set up here, because the fields are filled later by the caller.
     */
    override fun initialize(location: URL?, resources: ResourceBundle?) = Unit

    fun onSave() {
        val text = tfPassword.text
        // With no validator every save passes; a validator returning false keeps the dialog open
        // and skips the listener.
        if ((canSaveCheckListener == null) || (canSaveCheckListener?.isCanSave(text) == true)) {
            passwordChangedListener?.onPasswordChanged(text)
            // The window is reached through the label's scene, so the label must be shown in a
            // scene.
            labelUsername.scene.window.hide()
        }
    }

    fun onCancel() {
        labelUsername.scene.window.hide()
    }
}
