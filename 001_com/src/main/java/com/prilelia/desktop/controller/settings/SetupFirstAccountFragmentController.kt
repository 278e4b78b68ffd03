/*
 * Runs a first-account setup screen where the user picks Google, Exchange or CalDAV and sees only
 * the matching sign-in pane. CalDAV input is handled by an embedded SetupCalDAVAccountController,
 * which is given this screen's CalDAV controls before it is initialized. That controller also
 * holds the program settings, and its window-close callback is forwarded to onCloseAction.
 * initialize must run before any radio handler, because the handlers read resourceBundle to build
 * the header text.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.controller.ProgramSettingsAware2
import com.prilelia.desktop.controller.SetupCalDAVAccountController
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.sun.javafx.collections.ObservableListWrapper
import java.net.URL
import java.util.ResourceBundle
import javafx.beans.value.ChangeListener
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.CheckBox
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.PasswordField
import javafx.scene.control.RadioButton
import javafx.scene.control.TextField
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane

class SetupFirstAccountFragmentController : ProgramSettingsAware2, Initializable {
    /**
     * This is set only in initialize. Calling a radio handler before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var resourceBundle: ResourceBundle

    @FXML
    lateinit var labelHeaderGoogle: Label

    @FXML
    lateinit var checkGoogleCalendars: CheckBox

    @FXML
    lateinit var checkGoogleTasks: CheckBox

    @FXML
    lateinit var checkGoogleContacts: CheckBox

    @FXML
    lateinit var checkGoogleEmails: CheckBox

    @FXML
    lateinit var checkGoogleAttachments: CheckBox

    @FXML
    lateinit var radioGoogle: RadioButton

    @FXML
    lateinit var radioExchange: RadioButton

    @FXML
    lateinit var radioCalDAV: RadioButton

    @FXML
    lateinit var paneGoogleAuth: Pane

    @FXML
    lateinit var paneExchangeAuth: Pane

    @FXML
    lateinit var paneCalDAVAuth: GridPane

    @FXML
    lateinit var labelCalDAVURL: Label

    @FXML
    lateinit var checkIgnoreSSLHostErrors: CheckBox

    @FXML
    lateinit var tfUsernameCalDAV: TextField

    @FXML
    lateinit var tfPasswordCalDAV: PasswordField

    @FXML
    lateinit var tfCalDAVURL: TextField

    @FXML
    lateinit var tfUsernameExchange: TextField

    @FXML
    lateinit var tfPasswordExchange: PasswordField

    @FXML
    lateinit var checkManualServerExchange: CheckBox

    @FXML
    lateinit var tfServerURL: TextField

    @FXML
    lateinit var hintiCloud: HBox

    @FXML
    lateinit var comboBoxAccountType: ComboBox<SetupCalDAVAccountController.AccountOptions>

    /**
     * The embedded controller calls this when its window closes. If it is null, closing does
     * nothing here.
     */
    var onCloseAction: (() -> Unit)? = null

    /**
     * onCloseAction is read when the window closes, not when this object is built. So a callback
     * assigned after construction still takes effect.
     */
    var setupCalDAVAccountController: SetupCalDAVAccountController = object: SetupCalDAVAccountController() {
        override fun onCloseWindow() {
            onCloseAction?.invoke()
        }
    }

    override fun initialize(location: URL?, resources: ResourceBundle) {
        this.resourceBundle = resources
        // The label is the bundle's "attachments" text followed by " (Google Drive)".
        checkGoogleAttachments.text = "${resources.getString("attachments")} (Google Drive)"
        // The CalDAV fields are assigned before the embedded initialize runs, so they are already
        // set when that call starts. It gets the same location and bundle as this controller.
        setupCalDAVAccountController.apply {
            tfUsername = tfUsernameCalDAV
            tfPassword = tfPasswordCalDAV
            checkIgnoreSSLHostErrors = this@SetupFirstAccountFragmentController.checkIgnoreSSLHostErrors
            tfCalDAVURL = this@SetupFirstAccountFragmentController.tfCalDAVURL
            labelCalDAVURL = this@SetupFirstAccountFragmentController.labelCalDAVURL
            hintiCloud = this@SetupFirstAccountFragmentController.hintiCloud

        }.initialize(location, resources)

        comboBoxAccountType.apply {
            // The nine options appear in this fixed order. The first one, CALDAV, is also the
            // default chosen below.
            items = ObservableListWrapper(
                listOf(
                    SetupCalDAVAccountController.AccountOptions.CALDAV,
                    SetupCalDAVAccountController.AccountOptions.BAIKAL,
                    SetupCalDAVAccountController.AccountOptions.FRUUX,
                    SetupCalDAVAccountController.AccountOptions.GMX,
                    SetupCalDAVAccountController.AccountOptions.GMX_COM,
                    SetupCalDAVAccountController.AccountOptions.ICLOUD,
                    SetupCalDAVAccountController.AccountOptions.NEXTCLOUD,
                    SetupCalDAVAccountController.AccountOptions.OWNCLOUD,
                    SetupCalDAVAccountController.AccountOptions.YAHOO
                )
            )
            // CALDAV is selected before the listener is attached at the next steps. So this first
            // selection does not reach the change handler, and only later user choices do.
            selectionModel.select(SetupCalDAVAccountController.AccountOptions.CALDAV)
            cellFactory = AccountOptionsCellFactory()
            converter = AccountOptionsConverter()
            // The handler gets this controller. The listener passes every selection change to it
            // as observable, old value and new value.
            val changeHandler = AccountOptionsChangeHandler(this@SetupFirstAccountFragmentController)
            selectionModel.selectedItemProperty()
                .addListener(ChangeListener { observable, oldValue, newValue -> changeHandler.invoke(observable, oldValue, newValue) })
        }

        // The screen opens on the Google pane. This step relies on resourceBundle having been set
        // above.
        onRadioGoogle()
    }

    /**
     * Each radio handler shows exactly one of the three auth panes. It sets the header to
     * "syncwith" text, a space, then the text for that account type.
     */
    fun onRadioGoogle() {
        paneGoogleAuth.isVisible = true
        paneExchangeAuth.isVisible = false
        paneCalDAVAuth.isVisible = false
        labelHeaderGoogle.text = "${resourceBundle.getString("syncwith")} ${resourceBundle.getString("accounttypegooglecalendar")}"
    }

    fun onRadioExchange() {
        paneGoogleAuth.isVisible = false
        paneExchangeAuth.isVisible = true
        paneCalDAVAuth.isVisible = false
        labelHeaderGoogle.text = "${resourceBundle.getString("syncwith")} ${resourceBundle.getString("accounttypeexchange")}"
    }

    fun onRadioCalDAV() {
        paneGoogleAuth.isVisible = false
        paneExchangeAuth.isVisible = false
        paneCalDAVAuth.isVisible = true
        labelHeaderGoogle.text = "${resourceBundle.getString("syncwith")} ${resourceBundle.getString("accounttypecaldav")}"
    }

    /**
     * The event argument is not read. The work is passed to the static helper on
     * SetupCalDAVAccountController.
     */
    fun oniCloudAppPasswords(actionEvent: ActionEvent) {
        SetupCalDAVAccountController.openBrowseriCloudAppPasswords()
    }

    /**
     * The settings are passed straight through. This controller keeps no copy of its own.
     */
    override fun setProgramSettings(programSettings: LayoutContext) {
        this.setupCalDAVAccountController.setProgramSettings(programSettings)
    }

    /**
     * The value comes back from the embedded controller, so it reflects whatever that controller
     * currently holds.
     */
    fun getProgramSettings(): LayoutContext {
        return this.setupCalDAVAccountController.programSettings
    }
}
