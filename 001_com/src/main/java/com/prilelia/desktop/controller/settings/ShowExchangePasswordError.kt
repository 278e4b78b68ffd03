/*
 * Controller for the error dialog shown for Exchange password failures. It keeps the resource
 * bundle from initialize, which it then uses to localize the error prefix and the app-password
 * link text. From the dialog the user can open the app-password help page in a browser or close
 * the dialog with OK.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.controller.Browser

import java.net.URL
import java.util.ResourceBundle

import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Button
import javafx.scene.control.Hyperlink
import javafx.scene.control.Label

class ShowExchangePasswordError : Initializable {

    @FXML
    lateinit var labelText: Label
    @FXML
    lateinit var labelErrorMessage: Label
    @FXML
    lateinit var hyperlinkGenerateAppPassword: Hyperlink
    @FXML
    lateinit var buttonOK: Button

    /**
     * Set only in initialize and read by setError and onOpenGenerateAppPassword.
     */
    var resourceBundle: ResourceBundle? = null

    override fun initialize(location: URL?, resourceBundle: ResourceBundle) {
        this.resourceBundle = resourceBundle
    }

    fun setError(error: String) {
        // If the error key maps to "Error", passing "bad credentials" shows "Error: bad
        // credentials".
        labelErrorMessage.text = "${resourceBundle?.getString("error")}: $error"
    }

    fun onOpenGenerateAppPassword(event: ActionEvent) {
        // Passes the localized exchangegenerateapppassword text together with the fixed help page
        // address.
        Browser.openURL(
            resourceBundle?.getString("exchangegenerateapppassword"),
            "https://support.microsoft.com/en-us/help/12409/microsoft-account-app-passwords-and-two-step-verification"
        )
    }

    fun onClose(event: ActionEvent) {
        // Hides the window that holds the OK button, which closes the dialog.
        buttonOK.scene.window.hide()
    }
}
