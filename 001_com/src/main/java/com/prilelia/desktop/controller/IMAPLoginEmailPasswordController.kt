/*
 * Collects a name, address and password for a mail account and either autoconfigures the servers
 * or hands the values to the manual IMAP setup dialog. onAutoConfig tries the domain's own
 * autoconfig file, then a central autoconfig lookup, on an IO thread, and applies any result on
 * the JavaFX thread through ClientConfigApplier. onManualConfig closes this window and opens the
 * IMAP dialog, which populateController fills from the text fields. Setting mailAccount before the
 * window shows pre-fills the fields when an existing account is edited.
 */
package com.prilelia.desktop.controller

import app.content.UiUtils
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.ProgramSettingsHolder
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailAccount.MailAccountType
import com.prilelia.desktop.model.xml.ClientConfig
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.fasterxml.jackson.dataformat.xml.XmlMapper
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableSource
import io.reactivex.Observer
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler
import io.reactivex.schedulers.Schedulers
import java.net.URL
import java.util.ResourceBundle
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.PasswordField
import javafx.scene.control.TextField
import javax.mail.internet.InternetAddress
import org.apache.commons.lang3.StringUtils

class IMAPLoginEmailPasswordController : ProgramSettingsAware2, Initializable {

    private val settingsHolder = ProgramSettingsHolder()

    val programSettings: LayoutContext
        get() = settingsHolder.programSettings
    override fun setProgramSettings(value: LayoutContext) { settingsHolder.programSettings = value }

    @FXML
    lateinit var textFieldName: TextField

    @FXML
    lateinit var textFieldEmailAddress: TextField

    @FXML
    lateinit var textFieldPassword: PasswordField

    /**
     * Passed on to the manual dialog, and its label becomes that dialog's title.
     */
    var mailAccountType: MailAccountType = MailAccountType.IMAP

    /**
     * Needs the FXML fields injected first, since the setter writes into them.
     */
    var mailAccount: MailAccount? = null
        set(value) {
            field = value
            value?.let {
                // This return leaves the setter, so an account without an address fills no fields,
                // the password included.
                val emailAddress = it.emailaddress ?: return
                InternetAddress.parse(emailAddress).firstOrNull()?.let { address ->
                    textFieldName.text = address.personal
                    textFieldEmailAddress.text = address.address
                }
                textFieldPassword.text = it.getPassword(UiUtils<String>())
            }
        }

    override fun initialize(location: URL?, resources: ResourceBundle?) {
    }

    fun onManualConfig() {
        closeWindow()

        // Uses the mail manager's program settings rather than this controller's own.
        DialogUtils.openDialog(
            mailAccountType.label,
            "/com/prilelia/desktop/controller/imaplogin.fxml",
            MailManager.getProgramSettings(),
            { controller: IMAPLoginController ->
                populateController(controller)
            },
            false
        )
    }

    fun onAutoConfig() {
        // The trimmed raw text, not the parsed address, is what goes into the autoconfig URL and
        // the applier.
        val emailaddress = textFieldEmailAddress.text.trim()

        val addresses = InternetAddress.parse(emailaddress)
        // An empty entry parses to no addresses, which goes straight to manual setup.
        if (addresses.isNotEmpty()) {
            // With no "@", the local part is the whole address and the domain part is empty.
            val localpart = org.apache.commons.lang3.StringUtils.substringBefore(addresses[0].address, "@")
            val domainpart = org.apache.commons.lang3.StringUtils.substringAfter(addresses[0].address, "@")

            val objectMapper = XmlMapper()
            // Lets ClientConfig ignore XML elements it does not model.
            objectMapper.configure(com.fasterxml.jackson.databind.DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

            // The domain fetch always completes, emitting nothing on failure, and switchIfEmpty
            // runs the central lookup only in that case.
            Observable.create<ClientConfig> { emitter ->
                fetchAutoConfigDomain(domainpart, emailaddress, objectMapper, emitter)
            }
            .switchIfEmpty(ObservableSource<ClientConfig> { observer ->
                fetchMozillaConfig(domainpart, objectMapper, observer)
            })
            .subscribeOn(Schedulers.io())
            .observeOn(JavaFxScheduler.platform())
            .subscribe(
                ClientConfigApplier(this@IMAPLoginEmailPasswordController, emailaddress, localpart, domainpart),
                { },
                { onManualConfig() }
            )
        } else {
            onManualConfig()
        }
    }

    fun onCancel() {
        closeWindow()
    }

    private fun closeWindow() {
        textFieldName.scene.window.hide()
    }

    private fun populateController(controller: IMAPLoginController) {
        // Edits the existing account when one was set, otherwise starts a new one; the same
        // password is used for both IMAP and SMTP.
        val account = mailAccount ?: MailAccount()
        // Combines the name and address into one display form, the name followed by the address in
        // angle brackets.
        account.emailaddress = InternetAddress(textFieldEmailAddress.text.trim(), textFieldName.text.trim()).toUnicodeString()
        account.setPassword(UiUtils<String>(), textFieldPassword.text)
        account.smtpPassword = textFieldPassword.text

        controller.mailAccountType = mailAccountType
        controller.mailAccount = account
    }

    // Fills the autoconfig placeholders of a username template
    internal fun getUsernameFromTemplate(template: String?, emailaddress: String, localpart: String, domainpart: String): String? {
        if (template == null) {
            return null
        }
        return StringUtils.replace(
            StringUtils.replace(
                StringUtils.replace(template, "%EMAILADDRESS%", emailaddress),
                "%EMAILLOCALPART%", localpart
            ),
            "%EMAILDOMAIN%", domainpart
        )
    }

    companion object {
        /**
         * Any exception during the fetch or parse is swallowed, and onComplete is still called, so
         * the stream ends empty instead of failing.
         */
        private fun fetchAutoConfigDomain(domain: String, emailaddress: String, xmlMapper: XmlMapper, emitter: ObservableEmitter<ClientConfig>) {
            try {
                val url = URL("https://autoconfig.$domain/mail/config-v1.1.xml?emailaddress=$emailaddress")
                val stream = url.openStream()
                emitter.onNext(xmlMapper.readValue(stream.reader().readText(), ClientConfig::class.java))
            } catch (e: Exception) {
                // Empty
            }
            emitter.onComplete()
        }

        /**
         * Receives the raw Observer from switchIfEmpty and signals it directly, with the same
         * empty-on-failure behaviour.
         */
        private fun fetchMozillaConfig(domain: String, xmlMapper: XmlMapper, emitter: Observer<in ClientConfig>) {
            try {
                val url = URL("https://live.mozillamessaging.com/autoconfig/v1.1/$domain")
                val stream = url.openStream()
                emitter.onNext(xmlMapper.readValue(stream.reader().readText(), ClientConfig::class.java))
            } catch (e: Exception) {
                // Empty
            }
            emitter.onComplete()
        }
    }
}
