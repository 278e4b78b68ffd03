/*
 * Drives a dialog for adding or editing an IMAP or POP3 mail account, including the outgoing SMTP
 * server settings. Assigning `mailAccount` copies a stored account into the form. `initialize`
 * adds focus listeners, and one of them fills empty server fields from `serverPresets` when the
 * address has a known domain. `onSignIn` copies the form into an account and tests the incoming
 * store and then SMTP on a background thread. UI updates go back through `Platform.runLater`; the
 * account is saved and a manual sync started only when both logins succeed.
 */
package com.prilelia.desktop.controller

import app.content.UiUtils
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.model.ProgramSettingsHolder
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailAccount.MailAccountType
import com.prilelia.desktop.network.SyncType
import com.prilelia.desktop.network.imap.IMAPSync
import com.prilelia.desktop.network.imap.UnencryptedConnectionCallback
import com.prilelia.desktop.network.labeluids.Pop3Sync
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.sun.mail.util.MailConnectException
import java.net.ConnectException
import java.net.URI
import java.net.URL
import java.util.ResourceBundle
import javafx.application.Platform
import javafx.beans.value.ObservableValue
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Alert
import javafx.scene.control.Alert.AlertType
import javafx.scene.control.Button
import javafx.scene.control.ButtonBar.ButtonData
import javafx.scene.control.ButtonType
import javafx.scene.control.CheckBox
import javafx.scene.control.PasswordField
import javafx.scene.control.TextField
import javax.mail.AuthenticationFailedException
import javax.mail.internet.AddressException
import javax.mail.internet.InternetAddress
import org.apache.commons.lang.StringUtils

class IMAPLoginController : ProgramSettingsAware2, Initializable {
    /**
     * Holds the `LayoutContext` that `setProgramSettings` supplies. `onSignIn` reads its bundle
     * and actions, so it must be set before sign-in.
     */
    private val settingsHolder = ProgramSettingsHolder()

    val programSettings: LayoutContext
        get() = this.settingsHolder.getProgramSettings()
    override fun setProgramSettings(programSettings: LayoutContext) {
            this.settingsHolder.setProgramSettings(programSettings)
        }


    @FXML
    lateinit var textFieldName: TextField
    @FXML
    lateinit var textFieldEmailAddress: TextField
    @FXML
    lateinit var textFieldHost: TextField
    @FXML
    lateinit var textFieldPort: TextField
    @FXML
    lateinit var textFieldUsername: TextField
    @FXML
    lateinit var textFieldPassword: PasswordField
    @FXML
    lateinit var textFieldSmtpHost: TextField
    @FXML
    lateinit var textFieldSmtpPort: TextField
    @FXML
    lateinit var textFieldSmtpUsername: TextField
    @FXML
    lateinit var textFieldSmtpPassword: PasswordField
    @FXML
    lateinit var buttonSignIn: Button
    @FXML
    lateinit var checkIgnoreCertificate: CheckBox

    /**
     * Chooses `Pop3Sync` or `IMAPSync` in `onSignIn`, sets the saved account type and decides
     * whether the POP3 settings dialog opens. The `mailAccount` setter reads its default port, so
     * set this type before the account.
     */
    var mailAccountType: MailAccountType = MailAccountType.IMAP
    var mailAccount: MailAccount? = null
        set(mailAccount) {
            field = mailAccount
            try {
                val iaEmail = InternetAddress.parse(mailAccount?.emailaddress ?: "")
                val address = if (iaEmail.isNotEmpty()) iaEmail[0] else InternetAddress("")
                this.textFieldName.text = address.personal
                this.textFieldEmailAddress.text = address.address
            } catch (_: AddressException) {
            }

            this.textFieldHost.text = mailAccount?.imapHost
            this.textFieldPort.text = mailAccountType.defaultPort.toString()
            // A stored port of 0 keeps the type's default port in the field.
            if (mailAccount?.imapPort != 0) {
                this.textFieldPort.text = mailAccount?.imapPort?.toString()
            }
            this.textFieldUsername.text = mailAccount?.username
            this.textFieldPassword.text = mailAccount?.getPassword(UiUtils<String>())
            this.textFieldSmtpHost.text = mailAccount?.smtpHost
            // 587 is only the field default; a nonzero stored SMTP port replaces it below.
            this.textFieldSmtpPort.text = "587"
            if (mailAccount?.smtpPort != 0) {
                this.textFieldSmtpPort.text = mailAccount?.smtpPort?.toString()
            }
            this.textFieldSmtpUsername.text = mailAccount?.smtpUsername
            this.textFieldSmtpPassword.text = mailAccount?.smtpPassword

        }

    override fun initialize(location: URL?, resources: ResourceBundle?) {
        Utils.numericOnly(textFieldPort)
        Utils.numericOnly(textFieldSmtpPort)

        // Runs on every focus change of the address field, both gaining and losing focus. It
        // ignores the values, so presets are checked each time.
        val emailChangeListener = { _: ObservableValue<out Boolean>, _: Boolean, _: Boolean ->
            onEmailAddressChanged()
        }
        this.textFieldEmailAddress.focusedProperty().addListener { value, oldValue, newValue ->
            emailChangeListener.invoke(value, oldValue, newValue)
        }

        // The listener receives this controller and is invoked on each focus change of the IMAP
        // username field; the next one does the same for the password field.
        val smtpUsernameSyncListener = SmtpUsernameSyncListener(this)
        this.textFieldUsername.focusedProperty().addListener { value, oldValue, newValue ->
            smtpUsernameSyncListener.invoke(value, oldValue, newValue)
        }

        val smtpPasswordSyncListener = SmtpPasswordSyncListener(this)
        this.textFieldPassword.focusedProperty().addListener { value, oldValue, newValue ->
            smtpPasswordSyncListener.invoke(value, oldValue, newValue)
        }
    }

    // Known server settings, keyed by the domain of the e-mail address
    internal val serverPresets = mapOf(
        "yahoo.com" to MailServerSettings(
            "imap.mail.yahoo.com", 993,
            "smtp.mail.yahoo.com", 465
        ),
        "web.de" to MailServerSettings(
            "imap.web.de", 993,
            "smtp.web.de", 587
        ),
        "gmx.de" to MailServerSettings(
            "imap.gmx.net", 993,
            "mail.gmx.net", 587
        ),
        "me.com" to MailServerSettings(
            "imap.mail.me.com", 993,
            "smtp.mail.me.com", 587
        ),
        "icloud.com" to MailServerSettings(
            "imap.mail.me.com", 993,
            "smtp.mail.me.com", 587,
            imapUsernameWithoutHost = true,smtpUsernameWithoutHost = false
        )
    )

    /**
     * With the flag set, "anna@host" becomes "anna". `substringBefore` returns the whole string
     * when there is no "@".
     */
    private fun stripDomain(s: String, b: Boolean): String = if (b) StringUtils.substringBefore(s, "@") else s

    // Fills empty server fields from the presets of a known mail domain
    internal fun onEmailAddressChanged() {
        // The key is everything after the first '@' and must match a preset exactly, so a domain
        // in capitals finds nothing. IMAP and SMTP are filled independently, each only while its
        // host field is blank, so typed hosts survive. Port and username are overwritten together
        // with the host.
        val email = this.textFieldEmailAddress.text
        val atIndex = email.indexOf('@')
        if (atIndex >= 0) {
            val preset = serverPresets[email.substring(atIndex + 1)]
            if (preset != null) {
                if (StringUtils.isBlank(this.textFieldHost.text)) {
                    this.textFieldHost.text = preset.imapHost
                    this.textFieldPort.text = preset.imapPort.toString()
                    this.textFieldUsername.text = stripDomain(email, preset.imapUsernameWithoutHost)
                }
                if (StringUtils.isBlank(this.textFieldSmtpHost.text)) {
                    this.textFieldSmtpHost.text = preset.smtpHost
                    this.textFieldSmtpPort.text = preset.smtpPort.toString()
                    this.textFieldSmtpUsername.text = stripDomain(email, preset.smtpUsernameWithoutHost)
                }
            }
        }
    }

    fun onSignIn(event: ActionEvent) {
        // `toIntOrNull` gives null for empty or non-numeric text. Such a port is marked and the
        // method returns before the button is disabled, so nothing runs in the background.
        val imapPort = this.textFieldPort.text.toIntOrNull()
        val smtpPort = this.textFieldSmtpPort.text.toIntOrNull()
        if (imapPort == null || smtpPort == null) {
            if (imapPort == null) this.textFieldPort.styleClass.add("error")
            if (smtpPort == null) this.textFieldSmtpPort.styleClass.add("error")
            return
        }
        // Stays disabled until the background thread ends; the last step of the thread re-enables
        // it on the FX thread.
        buttonSignIn.isDisable = true

        // An existing account is edited in place; otherwise a new one is created and only saved on
        // success.
        val ma = mailAccount ?: MailAccount()
        ma.emailaddress = InternetAddress(
            this.textFieldEmailAddress.text,
            this.textFieldName.text
        ).toUnicodeString()
        ma.username = this.textFieldUsername.text
        ma.setPassword(UiUtils<String>(), this.textFieldPassword.text)
        ma.imapHost = this.textFieldHost.text
        ma.imapPort = imapPort
        ma.name = ma.username + "@" + ma.imapHost + ":" + ma.imapPort
        ma.accountType = MailAccountType.IMAP

        ma.smtpHost = this.textFieldSmtpHost.text
        ma.smtpPort = smtpPort
        ma.smtpUsername = this.textFieldSmtpUsername.text
        ma.smtpPassword = this.textFieldSmtpPassword.text
        ma.ignoreCertificateErrors = this.checkIgnoreCertificate.isSelected
        // Clears marks from an earlier attempt so only this attempt's failures stay highlighted.
        DialogUtils.removeStyleClass(
            "error",
            this.textFieldEmailAddress, this.textFieldHost, this.textFieldPort,
            this.textFieldUsername, this.textFieldPassword,
            this.textFieldSmtpHost, this.textFieldSmtpPort,
            this.textFieldSmtpUsername, this.textFieldSmtpPassword)

        if (StringUtils.isBlank(this.textFieldEmailAddress.text)) {
            this.textFieldEmailAddress.styleClass.add("error")
        }

        // Network logins block, so they run off the FX thread, and every UI change below goes
        // through `Platform.runLater`.
        Thread {


            try {
                // Declared as `IMAPSync`, so `Pop3Sync` must be a subtype of it to compile.
                var sync: IMAPSync
                if (mailAccountType == MailAccountType.POP3) {
                     sync = Pop3Sync(ma, MailManager.mailStorage, this.programSettings.bundle)
                }
                else {
                    sync = IMAPSync(ma, MailManager.mailStorage, this.programSettings.bundle)
                }

                try {
                    // Each catch marks the fields linked to that failure and rethrows to the outer
                    // handler, which shows the alert. The specific exceptions come before
                    // `Exception`, because the first matching catch wins.
                    sync.getStore(UnencryptedConnectionCallback())
                } catch (e: MailConnectException) {
                    Platform.runLater {
                        this.textFieldHost.styleClass.add("error")
                        this.textFieldPort.styleClass.add("error")
                    }
                    throw e
                } catch (e: AuthenticationFailedException) {
                    Platform.runLater {
                        this.textFieldUsername.styleClass.add("error")
                        this.textFieldPassword.styleClass.add("error")
                    }
                    throw e
                } catch (e: Exception) {
                    Platform.runLater {
                        this.textFieldHost.styleClass.add("error")
                        this.textFieldPort.styleClass.add("error")
                        this.textFieldUsername.styleClass.add("error")
                        this.textFieldPassword.styleClass.add("error")
                    }
                    throw e
                }


                try {
                    // Reached only after the incoming store opened, so an IMAP or POP3 failure
                    // never tests SMTP.
                    sync.reconnectSmtp()
                } catch (e: MailConnectException) {
                    Platform.runLater {
                        this.textFieldSmtpHost.styleClass.add("error")
                        this.textFieldSmtpPort.styleClass.add("error")
                    }
                    throw e
                } catch (e: AuthenticationFailedException) {
                    Platform.runLater {
                        this.textFieldSmtpUsername.styleClass.add("error")
                        this.textFieldSmtpPassword.styleClass.add("error")
                    }
                    throw e
                } catch (e: Exception) {

                    Platform.runLater {
                        this.textFieldSmtpHost.styleClass.add("error")
                        this.textFieldSmtpPort.styleClass.add("error")
                        this.textFieldSmtpUsername.styleClass.add("error")
                        this.textFieldSmtpPassword.styleClass.add("error")
                    }

                    throw e
                }

                Platform.runLater {
                    // Replaces the IMAP type set earlier with the chosen type's value just before
                    // saving.
                    ma.accountType = mailAccountType.accountType

                    // Saving before `startSync` means the sync can find the new account. The
                    // window is hidden first so the POP3 dialog opens on its own.
                    MailManager.mailStorage.accountStore.save(ma)

                    this.textFieldHost.getScene().getWindow().hide()

                    this.programSettings.actions.updateEmails()

                    this.programSettings.actions.startSync(true, SyncType.SYNC_MANUAL)

                    if (mailAccountType == MailAccountType.POP3) {
                        DialogUtils.openDialog(
                            ma.name,
                            "/com/prilelia/desktop/controller/pop3settings.fxml",
                            this.programSettings,
                            {c: POP3SettingsController -> c.mailAccount = ma}, true
                        )
                    }
                }
            } catch (e: Exception) {
                Platform.runLater {
                    // For addresses ending in this one domain, any failure shows a fixed alert
                    // with a help button instead of the error text. The check is case-insensitive
                    // after trimming.
                    if (this.textFieldEmailAddress.text.trim().endsWith("@icloud.com", true)) {
                        val alert = Alert(AlertType.ERROR)
                        alert.contentText =
                            this.programSettings.bundle.getString("errorlogindata") + " " + this.programSettings.bundle
                                .getString("errorgeneratepassword")
                        alert.buttonTypes.setAll(
                            listOf<ButtonType>(
                                ButtonType.CANCEL,
                                ButtonType(this.programSettings.bundle.getString("generate"), ButtonData.HELP)
                            )
                        )
                        val result = alert.showAndWait()
                        // Only the added HELP-typed button opens the page; Cancel or closing the
                        // alert does nothing.
                        if (result.isPresent() && result.get().buttonData == ButtonData.HELP) {
                            Browser.openURLWithSystemBrowser(URI.create("https://support.apple.com/HT204397"))
                        }
                    } else {
                        val sb = StringBuilder()

                        // The connection hint is added only when the store's cause is a plain
                        // `ConnectException`; other failures show just the localized message.
                        if (e is MailConnectException) {
                            val mailConnectionException = e.nextException
                            if (mailConnectionException is ConnectException) {
                                sb.append("It was not possible to connect. Please check the server and the port.")
                            }
                        }
                        val alert = Alert(AlertType.ERROR)
                        alert.contentText =
                            this.programSettings.bundle.getString("errorlogindata") + " (" + e.localizedMessage + "). " + sb.toString()
                        alert.show()
                    }

                }
            }
            // Runs after both success and caught failure, since the outer catch handles every
            // `Exception`.
            Platform.runLater { this.buttonSignIn.isDisable = false }
        }.start()


    }

    /**
     * Closes the dialog through the window of any field and saves nothing. An edited `mailAccount`
     * stays unchanged, because the form is copied into it only in `onSignIn`.
     */
    fun onCancel(event: ActionEvent) {
        this.textFieldHost.getScene().getWindow().hide()
    }


}
