/*
 * Controller for an FXML dialog that collects Exchange account credentials and checks them by
 * connecting and listing one calendar folder. On success it passes the username, password and URL
 * to createAccountListener and closes the window. The server URL comes from the manual field when
 * the checkbox is selected, and from autodiscovery otherwise. During autodiscovery each redirect
 * is shown to the user and remembered, and if autodiscovery fails locally the last remembered
 * redirect is tried once. Failures end in either an invalid-email message or a password error
 * dialog, with text taken from the bundle held in settingsHolder.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.common.exchange.ExchangeAutodiscover
import com.prilelia.desktop.controller.ProgramSettingsAware2
import com.prilelia.desktop.foundation.ContactTextUtils
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.ProgramSettingsHolder
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.net.MalformedURLException
import java.net.URI
import java.net.URL
import java.util.ResourceBundle
import java.util.logging.Logger
import javafx.application.Platform
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.CheckBox
import javafx.scene.control.TextField
import microsoft.exchange.webservices.data.autodiscover.exception.AutodiscoverLocalException
import microsoft.exchange.webservices.data.core.ExchangeService
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName
import microsoft.exchange.webservices.data.credential.WebCredentials
import microsoft.exchange.webservices.data.search.FolderView

open class SetupExchangeAccountController : ProgramSettingsAware2, Initializable {
    private val settingsHolder = ProgramSettingsHolder()


    /**
     * Read through settingsHolder on each access, where setProgramSettings stores it. Its bundle
     * supplies the localized error texts.
     */
    val programSettings: LayoutContext
        get() = settingsHolder.getProgramSettings()
    override fun setProgramSettings(value: LayoutContext) {
            settingsHolder.setProgramSettings(value)
        }

    /**
     * onCloseWindow finds the window through this button. If it was not injected, the null-safe
     * chain closes nothing.
     */
    @FXML
    var buttonCancel: Button? = null

    @FXML
    var buttonSave: Button? = null

    @FXML
    lateinit var checkManualServer: CheckBox

    @FXML
    lateinit var tfUsername: TextField

    @FXML
    lateinit var tfPassword: TextField

    @FXML
    lateinit var tfServerURL: TextField

    /**
     * Must be assigned before onSave reaches a successful connection. It receives the username,
     * password and server URL.
     */
    lateinit var createAccountListener: AccountCreator

    override fun initialize(location: URL?, resources: ResourceBundle?) {
        // The server URL field is editable only while the manual server checkbox is selected.
        tfServerURL.disableProperty().bind(checkManualServer.selectedProperty().not())
        // The focus request is queued to run on the FX thread after initialize returns.
        Platform.runLater { this.focusUsername() }
        val autoFill = ExchangeServerAutoFill(this)
        // A single auto-fill instance is invoked on every change of the checkbox, with the
        // observable, old value and new value.
        checkManualServer.selectedProperty().addListener(ChangeListener { value: ObservableValue<*>?, oldValue: Any?, newValue: Any? ->
            this.invokeChangeListener(
                autoFill, value, oldValue, newValue
            )
        })
    }

    private fun invokeChangeListener(
        listener: ExchangeServerAutoFill,
        value: ObservableValue<*>?,
        oldValue: Any?,
        newValue: Any?
    ) {
        // Forwards the three change values to the auto-fill object's invoke operator.
        listener(value, oldValue, newValue)
    }

    fun setExistingData(username: String, password: String, checkManualServer: Boolean, serverURL: String) {
        tfUsername.text = username
        tfPassword.text = password
        // Setting the checkbox here also fires the auto-fill listener whenever the value actually
        // changes.
        this.checkManualServer.isSelected = checkManualServer
        tfServerURL.text = serverURL
    }

    fun onCancel(event: ActionEvent) {
        onCloseWindow()
    }

    protected open fun onCloseWindow() {
        buttonCancel?.scene?.window?.hide()
    }

    fun onSave(event: ActionEvent?) {
        val serverUrl = tfServerURL.text.trim()
        try {
            // Constructing URL only validates the text. A MalformedURLException falls through to
            // the outer catch and shows "urlinvalid". Without manual mode, no validation is done.
            if (checkManualServer.isSelected) {
                URL(serverUrl)
            }
            // Redirect URL accepted during autodiscover, used as fallback if autodiscover fails
            var lastRedirectUrl: String? = null
            val username = tfUsername.text.trim()
            try {
                val password = tfPassword.text
                val service = ExchangeService(ExchangeVersion.Exchange2010_SP2)
                service.credentials = WebCredentials(username, password)
                if (checkManualServer.isSelected) {
                    service.setUrl(URI.create(serverUrl))
                } else {
                    // The redirect URL is recorded before the user is asked. The boolean returned
                    // by confirmRedirectUrl is handed back to autodiscovery.
                    ExchangeAutodiscover.autodiscover(
                        service,
                        username
                    ) { redirectUrl: String? ->
                        lastRedirectUrl = redirectUrl
                        confirmRedirectUrl(
                            redirectUrl
                        )
                    }
                }
                // Listing at most one calendar folder serves as the credential check. Any
                // exception here skips account creation.
                service.findFolders(WellKnownFolderName.Calendar, FolderView(1))
                // In both modes, serverUrl is the trimmed text of the URL field.
                createAccountListener.createAccount(username, password, serverUrl)
                onCloseWindow()
            } catch (e: AutodiscoverLocalException) {
                try {
                    // The fallback repeats the folder check against the last recorded redirect
                    // and, if that succeeds, stores that redirect as the account URL.
                    if (lastRedirectUrl != null) {
                        val service = ExchangeService(ExchangeVersion.Exchange2010_SP2)
                        val password = tfPassword.text
                        service.credentials = WebCredentials(username, password)
                        service.setUrl(URI.create(lastRedirectUrl))
                        service.findFolders(WellKnownFolderName.Calendar, FolderView(1))

                        createAccountListener.createAccount(username, password, lastRedirectUrl!!)
                        onCloseWindow()
                        return
                    }
                    // No redirect was seen, so the original autodiscover exception is reported.
                    showLoginError(username, e)
                } catch (e1: Exception) {
                    showLoginError(username, e1)
                }
            } catch (e: Exception) {
                showLoginError(username, e)
            }
        } catch (e: MalformedURLException) {
            DialogUtils.showError(programSettings.bundle.getString("urlinvalid"))
        }
    }

    /**
     * A username that is not a valid email gets the formatted "exchangeinvalidemail" template plus
     * the exception message. A valid email is logged and opens the password error dialog, whose
     * controller receives the localized message.
     */
    private fun showLoginError(username: String, e: Exception) {
        e.printStackTrace()
        if (!ContactTextUtils.isValidEmail(username)) {
            val template: String = programSettings.bundle.getString("exchangeinvalidemail")
            DialogUtils.showError(
                ContactTextUtils.formatMessage(template, username) + " (" + e.localizedMessage + ")"
            )
        } else {
            // The log line includes the username, the manual flag and the URL field, but not the
            // password.
            Logger.getGlobal()
                .severe("Login failed for email=" + tfUsername.text + " and manualUrl=" + checkManualServer.isSelected + " and url=" + tfServerURL.text)
            DialogUtils.openDialog(
                "Exchange Login",
                "/com/prilelia/desktop/controller/showexchangepassworderror.fxml",
                programSettings,
                { controller: ShowExchangePasswordError -> this.setPasswordDialogError(e, controller) },
                true
            )
        }
    }

    private fun focusUsername() {
        tfUsername.requestFocus()
    }

    /**
     * Returns true only when the user presses OK. Closing the alert any other way gives false.
     */
    private fun confirmRedirectUrl(redirectUrl: String?): Boolean {
        val alert = Alert(Alert.AlertType.INFORMATION)
        alert.contentText = "The redirect URL $redirectUrl will be used."

        val result = alert.showAndWait()
        return result.isPresent && result.get() == ButtonType.OK
    }

    private fun setPasswordDialogError(e: Exception, controller: ShowExchangePasswordError) {
        controller.setError(e.localizedMessage)
    }
}
