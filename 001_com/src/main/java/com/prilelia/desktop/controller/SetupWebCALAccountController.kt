/*
 * Checks a WebCAL or plain calendar URL with the entered credentials and, on a successful HTTP
 * response, passes the username, password and resolved URL to the AccountCreator and closes.
 * webcal: URLs are first probed without credentials as https, then as http, and rewritten to
 * whichever scheme answered. The deciding check is an authenticated GET through
 * AuthenticatedHttpClient. Failures show an error dialog and leave the window open.
 */
package com.prilelia.desktop.controller

import com.prilelia.common.http.AuthenticatedHttpClient
import com.prilelia.common.http.HttpHelper
import com.prilelia.desktop.controller.settings.AccountCreator
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.ProgramSettingsHolder
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.net.URL
import java.util.ResourceBundle
import javafx.application.Platform
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Button
import javafx.scene.control.PasswordField
import javafx.scene.control.TextField
import javafx.scene.layout.GridPane

class SetupWebCALAccountController : ProgramSettingsAware2, Initializable {
    val programSettings: LayoutContext
        get() = this.settingsHolder.programSettings
    private val settingsHolder = ProgramSettingsHolder()

    @FXML
    var buttonCancel: Button? = null
    @FXML
    var buttonSave: Button? = null
    @FXML
    var tfUsername: TextField? = null
    @FXML
    var tfPassword: PasswordField? = null
    @FXML
    var tfURL: TextField? = null

    @FXML
    var gridPane: GridPane? = null

    /**
     * Null until setAccountCreator is called; a successful check then just closes the window
     * without creating an account.
     */
    private var createAccountListener: AccountCreator? = null

    override fun setProgramSettings(programSettings: LayoutContext) {
        this.settingsHolder.programSettings = programSettings
    }

    override fun initialize(location: URL, resources: ResourceBundle) {
        // Focus the text field
        Platform.runLater { focusUrlField(this) }
    }

    fun onCancel(event: ActionEvent) {
        hideWindow()
    }

    private fun hideWindow() {
        val window = buttonCancel!!.scene.window
        window.hide()
    }

    fun setAccountCreator(createAccountListener: AccountCreator) {
        this.createAccountListener = createAccountListener
    }

    fun onSave(event: ActionEvent) {
        // Username and URL drop leading and trailing characters up to and including the space,
        // which covers control characters; the password is kept exactly as typed.
        val username = tfUsername!!.text.trim { it <= ' ' }
        val password = tfPassword!!.text
        val url = tfURL!!.text.trim { it <= ' ' }
        // All network calls in onSave run synchronously on the FX thread that handles the button.
        val client = AuthenticatedHttpClient(url, false, username, password)
        val requestBuilder = client.newRequestBuilder()
        val httpClient = client.getClient()

        try {

            // fetch the URL to check that it works
            var requestUrl = url

            if (requestUrl.startsWith("webcal:")) {
                // try https first, then http

                try {

                    // webcal = https
                    HttpHelper.fetchUrlNoAuth("https:" + requestUrl.substring("webcal:".length))

                    requestUrl = "https:" + requestUrl.substring("webcal:".length)

                } catch (e1: Exception) {

                    try {

                        // webcal = http
                        HttpHelper.fetchUrlNoAuth("http:" + requestUrl.substring("webcal:".length))

                        requestUrl = "http:" + requestUrl.substring("webcal:".length)

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }

            }

            // Only the probes skip credentials; this GET decides success, and its URL is the one
            // handed to createAccount.
            val request = requestBuilder.url(requestUrl).get().build()
            val response = httpClient.newCall(request).execute()

            // A non-2xx status shows the response message and keeps the dialog open for
            // corrections; thrown exceptions go to the outer catch instead.
            if (response.isSuccessful) {
                if (this.createAccountListener != null) {
                    createAccountListener!!.createAccount(username, password, requestUrl)
                }
                hideWindow()
            } else {
                // show an error
                DialogUtils.showError("Error: " + response.message())
            }

        } catch (e: Exception) {
            // show an error
            DialogUtils.showError("WebCAL", e)
        }

    }

    companion object {

        /**
         * Deferred with Platform.runLater from initialize, so focus is requested after initialize
         * has returned.
         */
        private fun focusUrlField(controller: SetupWebCALAccountController) {
            controller.tfURL!!.requestFocus()
        }
    }
}
