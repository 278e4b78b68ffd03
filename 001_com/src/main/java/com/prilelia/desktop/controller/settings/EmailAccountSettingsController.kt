/*
 * Backs a dialog that edits one mail account's name, sender name, signature, color, archive folder
 * and save-sent flag. setProgramSettings must run before setMailAccount, because it builds the
 * signature editor that setMailAccount loads into and onSave reads from. setMailAccount copies the
 * account's values into the controls. onSave writes them back, stores the account through
 * MailManager's storage, notifies account listeners, rebuilds the sender addresses and closes the
 * window. Archive folder changes do not wait for onSave; they go to a listener that setMailAccount
 * attaches to the combo box.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.controller.AppUtils
import com.prilelia.desktop.controller.ProgramSettingsAware2
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailAccount.MailAccountType
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.persistency.TextStyle
import com.prilelia.desktop.view.mails.HtmlMailEditor
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.net.URL
import java.util.ResourceBundle
import javafx.beans.value.ChangeListener
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.CheckBox
import javafx.scene.control.ColorPicker
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.layout.HBox
import javafx.scene.text.FontWeight
import javafx.scene.web.HTMLEditor
import javax.mail.internet.InternetAddress

class EmailAccountSettingsController: ProgramSettingsAware2, Initializable {

    /**
     * Set only by setMailAccount, so calling onSave before it fails on the uninitialized lateinit.
     */
    private lateinit var mailAccount: MailAccount

    @FXML
    lateinit var textAreaSignature: HTMLEditor
    @FXML
    lateinit var tfAccountName: TextField
    @FXML
    lateinit var tfName: TextField
    @FXML
    lateinit var labelEmail: Label
    @FXML
    lateinit var hBoxArchiveFolder: HBox
    @FXML
    lateinit var comboArchiveFolder: ComboBox<MailLabel>
    @FXML
    lateinit var colorPickerAccount: ColorPicker
    @FXML
    lateinit var checkSaveSent: CheckBox

    var mProgramSettings: LayoutContext? = null
    /**
     * Wraps textAreaSignature, so it can only be built once FXML injection has filled that field.
     */
    private var signatureEditor: HtmlMailEditor? = null

    override fun setProgramSettings(programSettings: LayoutContext) {
        mProgramSettings = programSettings
        signatureEditor = HtmlMailEditor(textAreaSignature, TextStyle(10, FontWeight.NORMAL, "Roboto"), programSettings, false)
    }

    fun getProgramSettings(): LayoutContext = mProgramSettings!!

    override fun initialize(location: URL, resources: ResourceBundle) {
    }

    fun onCancel() {
        textAreaSignature.scene.window.hide()
    }
    fun onSave() {
        val html = signatureEditor!!.getCleanHtml()

        // The cleaned HTML is parsed so that only the body's inner markup is stored as the
        // signature, with newlines removed and the ends trimmed.
        val doc = AppUtils.parseHtml(html)
        mailAccount.setName(tfAccountName.text)
        // Keeps the address part already stored and replaces only the personal name with tfName.
        // If parsing yields no address, an empty address is used with that name.
        val parsedMailAddress = InternetAddress.parse(mailAccount.emailaddress)
        mailAccount.setEmailaddress(InternetAddress(if (parsedMailAddress.size > 0) parsedMailAddress[0].address else "", tfName.text).toUnicodeString())
        mailAccount.setSignature(doc.body().html().replace("\n", "").trim())
        mailAccount.setColor(DialogUtils.colorToInt(colorPickerAccount.value))
        mailAccount.isSaveSentMails = checkSaveSent.isSelected
        MailManager.mailStorage.accountStore.save(mailAccount)
        MailManager.mailStorage.accountsChangedNotifier.notifyListeners()
        MailManager.mailStorage.senderAddresses.rebuild()
        textAreaSignature.scene.window.hide()
    }

    fun setMailAccount(mailAccount: MailAccount) {
        this.mailAccount = mailAccount
        tfAccountName.text = mailAccount.name
        // A missing address falls back to the username and is written into the account itself, so
        // onSave later parses that value.
        if (mailAccount.emailaddress == null) {
            mailAccount.emailaddress = mailAccount.username
        }
        // Only the first parsed address is shown, and the email appears read-only inside angle
        // brackets. If nothing parses, tfName and labelEmail keep their previous text.
        val ia = InternetAddress.parse(mailAccount.emailaddress ?: "")
        if (ia.size > 0) {
            tfName.text = ia[0].personal
            labelEmail.text = "<" + ia[0].address + ">"
        }

        signatureEditor!!.loadHtml(mailAccount.signature)

        // The archive folder row is shown only for EXCHANGE accounts, and the save-sent box
        // further down only for IMAP accounts.
        DialogUtils.setNodeVisible(hBoxArchiveFolder, mailAccount.accountType == MailAccountType.EXCHANGE)

        val selectedFolder = AppUtils.findMailLabel(mailAccount.archiveFolderPkAndLabel, mailAccount)

        comboArchiveFolder.items = MailManager.mailStorage.labels.getSortedLabels(mailAccount.pk)
        // The initial selection is made before the listener is added, so loading the account does
        // not reach ArchiveFolderSelectionListener.
        comboArchiveFolder.selectionModel.select(selectedFolder)
        val archiveFolderListener = ArchiveFolderSelectionListener(mailAccount)
        // Each call to setMailAccount adds one more listener, bound to the account passed in that
        // call.
        comboArchiveFolder.selectionModel.selectedItemProperty().addListener(ChangeListener { observable, oldValue, newValue ->
            archiveFolderListener.invoke(observable, oldValue, newValue)
        })

        // A null color falls back to 0 before it is converted for the picker.
        colorPickerAccount.value = DialogUtils.toColor(mailAccount.color ?: 0)
        checkSaveSent.isSelected = mailAccount.isSaveSentMails
        DialogUtils.setNodeVisible(checkSaveSent, mailAccount.accountType == MailAccountType.IMAP)
    }
}
