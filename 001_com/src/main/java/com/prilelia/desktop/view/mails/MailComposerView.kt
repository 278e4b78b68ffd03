package com.prilelia.desktop.view.mails

import com.prilelia.common.formatting.ListSyncer
import com.prilelia.desktop.controller.AppUtils
import com.prilelia.desktop.controller.ProgramSettingsAware2
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.mails.EmailPriority
import com.prilelia.desktop.model.db.mails.MailAttachment
import com.prilelia.desktop.model.db.mails.MailDraft
import com.prilelia.desktop.model.db.mails.MailDraftAttachment
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.model.db.mails.MailSenderAddress
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.persistency.CalendarEventStore
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.persistency.TextStyle
import com.prilelia.desktop.view.MultiAutocompleteField
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.prilelia.desktop.foundation.ContactTextUtils
import java.util.Date
import java.util.Timer
import java.util.UUID
import javafx.beans.value.ChangeListener
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.fxml.FXML
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.ComboBox
import javafx.scene.control.ListView
import javafx.scene.control.SplitPane
import javafx.scene.control.TextField
import javafx.scene.input.DragEvent
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.text.FontWeight
import javafx.scene.web.HTMLEditor
import javafx.stage.Stage
import javafx.stage.WindowEvent
import org.apache.commons.lang.StringUtils

/**
 * The mail composer window (mailcomposer.fxml): sender, recipients, subject, priority, the HTML editor and the
 * attachments. Sends through the account's sync adapter and keeps the mail as a draft until it is sent or discarded.
 */
class MailComposerView : ProgramSettingsAware2 {

    @FXML lateinit var comboFrom: ComboBox<MailSenderAddress?>
    @FXML lateinit var hboxTo: HBox
    @FXML lateinit var textFieldTo: TextField
    @FXML lateinit var hboxCc: HBox
    @FXML lateinit var textFieldCc: TextField
    @FXML lateinit var hboxBcc: HBox
    @FXML lateinit var textFieldBcc: TextField
    @FXML lateinit var textFieldSubject: TextField
    @FXML lateinit var comboPriority: ComboBox<EmailPriority>
    @FXML lateinit var htmlEditor: HTMLEditor
    @FXML lateinit var splitPane: SplitPane
    @FXML lateinit var buttonAttach: Button
    @FXML lateinit var buttonSend: Button
    @FXML lateinit var paneRecentEmojis: Pane

    /**
     * Renamed so the property setter does not clash on the JVM with the overriding
     * setProgramSettings.
     */
    @set:JvmName("assignProgramSettings")
    lateinit var programSettings: LayoutContext
    lateinit var htmlMailEditor: HtmlMailEditor
    lateinit var multiAutocompleteFieldTo: MultiAutocompleteField
    lateinit var multiAutocompleteFieldCc: MultiAutocompleteField
    lateinit var multiAutocompleteFieldBcc: MultiAutocompleteField
    lateinit var listViewAttachmentsObject: MailAttachmentsPanel
    /**
     * Created here, not by FXML, and handed to MailAttachmentsPanel.
     */
    private val listViewAttachments = ListView<MailAttachment>()

    /** Whether a reply quotes the answered mail. */
    var quoteEmail = true
    var forwardEmail = false
    var originalEmailThatIsBeingForwarded: MailMessage? = null
    /** Whether only the attachments the body shows inline are taken from the message. */
    var ignoreExistingAttachmentsExceptEmbeddedAttachments = true
    /** Whether a forwarded mail keeps its remote images. */
    var forwardLoadImages = true
    /** Set while the sender is chosen by the program, so that the signature is not exchanged. */
    var ignoreComboBoxFromChanges = false

    // the message answered (or the one edited, when editExisting)
    private var mailMessage: MailMessage? = null
    private var editExisting = false
    private var mailDraft: MailDraft? = null
    private var draftMessage: MailMessage? = null
    /**
     * A daemon timer, so pending autosaves never keep the JVM running.
     */
    private val draftTimer = Timer(true)
    // PropertyUtils keeps only weak references
    private val zoomRefresher = WebViewZoomRefresher(this)

    override fun setProgramSettings(layoutContext: LayoutContext) {
        programSettings = layoutContext
        val bundle = layoutContext.resourceBundle
        // Needs the FXML-injected htmlEditor; lateinit throws if this runs before injection.
        htmlMailEditor = HtmlMailEditor(htmlEditor, TextStyle(10, FontWeight.NORMAL, "Roboto"), layoutContext, true)
        multiAutocompleteFieldTo = MultiAutocompleteField(hboxTo, textFieldTo, layoutContext)
        multiAutocompleteFieldCc = MultiAutocompleteField(hboxCc, textFieldCc, layoutContext)
        multiAutocompleteFieldBcc = MultiAutocompleteField(hboxBcc, textFieldBcc, layoutContext)

        // The cast only changes the element type; the combo shows the storage's own list.
        @Suppress("UNCHECKED_CAST")
        comboFrom.items = MailManager.getMailStorage().senderAddresses.senderAddresses as ObservableList<MailSenderAddress?>
        comboFrom.setCellFactory { SenderAddressListCell() }
        comboFrom.buttonCell = SenderAddressListCell()
        val signatureUpdater = SignatureUpdater(this)
        comboFrom.valueProperty().addListener(ChangeListener { observable, oldValue, newValue -> signatureUpdater(observable, oldValue, newValue) })

        comboPriority.items = FXCollections.observableArrayList(*EmailPriority.values())
        comboPriority.cellFactory = PriorityCellFactory(bundle)
        comboPriority.buttonCell = PriorityListCell(bundle)
        comboPriority.value = EmailPriority.DEFAULT

        htmlEditor.addEventFilter(DragEvent.DRAG_OVER, DragOverAcceptHandler)
        htmlEditor.addEventFilter(DragEvent.DRAG_DROPPED, FileDropHandler(this))
        PropertyUtils.registerRedrawableForKeys(zoomRefresher, "emailfontscalecomposer")
        RecentEmojiPane(paneRecentEmojis, EmojiInsertHandler(this), bundle)

        // The window may not exist yet, so the close handler is set once a scene gets a window.
        htmlEditor.sceneProperty().addListener { _, _, scene ->
            scene?.windowProperty()?.addListener { _, _, window ->
                window?.setOnCloseRequest { event -> onCloseRequest(event) }
            }
        }
        // First autosave after 60 s, then every 60 s.
        draftTimer.schedule(DraftSaveTask(this), AUTOSAVE_MILLIS, AUTOSAVE_MILLIS)
    }

    /**
     * Fills the composer: with [editExisting] the message itself is edited (a draft or a copy), else it is the
     * message answered or forwarded, or the template of a new mail (To in mailFrom, not a reply).
     */
    fun setMailMessage(message: MailMessage, editExisting: Boolean) {
        this.mailMessage = message
        this.editExisting = editExisting
        val account = MailManager.getMailStorage().accountStore.getByPk(message.fkMailAccount)
        val signature = account?.signature ?: ""
        // Set before loadHtml, so the editor knows the signature when the page loads.
        htmlMailEditor.pendingHtml = signature
        // The id is the one the editor's restore script looks for, so the signature is not added
        // twice.
        val signatureHtml = if (signature.isBlank()) "" else "<div id=\"calengoosignature\">$signature</div>"
        // Editing and forwarding win over the reply flag of the message.
        val isReply = !editExisting && !forwardEmail && message._isReply

        val to: String?
        val subject = StringUtils.defaultString(message.subject)
        var body: String
        when {
            editExisting -> {
                to = message.mailTo
                multiAutocompleteFieldCc.setText(message.mailCc ?: "")
                multiAutocompleteFieldBcc.setText(message.mailBcc ?: "")
                textFieldSubject.text = subject
                body = message.bodyHtml ?: ContactTextUtils.escapeHtmlWithLineBreaks(message.bodyPlain)
            }
            forwardEmail -> {
                to = null
                textFieldSubject.text = subject
                body = signatureHtml + (message.bodyHtml ?: "")
            }
            isReply -> {
                // A non-blank Reply-To wins over From.
                to = if (StringUtils.isBlank(message.mailReplyTo)) message.mailFrom else message.mailReplyTo
                // The prefix is added only when missing, case ignored: "re: Hi" stays, "Hi"
                // becomes "Re: Hi".
                textFieldSubject.text = if (subject.startsWith("Re:", true)) subject else "Re: $subject"
                body = "<p><br></p><p><br></p>$signatureHtml"
                if (quoteEmail) {
                    body += "<p>" + quoteHeader(message) + "</p><blockquote>" +
                            (message.bodyHtml ?: ContactTextUtils.escapeHtmlWithLineBreaks(message.bodyPlain)) + "</blockquote>"
                }
            }
            else -> {
                to = message.mailFrom
                textFieldSubject.text = subject
                body = (message.bodyHtml ?: "") + "<p><br></p><p><br></p>$signatureHtml"
            }
        }
        multiAutocompleteFieldTo.setText(to ?: "")
        // Runs after the body is built, so it also covers the signature; src^=http matches both
        // http and https.
        if (forwardEmail && !forwardLoadImages) {
            val doc = AppUtils.parseHtml(body)
            doc.select("img[src^=http]").remove()
            body = doc.html()
        }

        // While set, the listener does not exchange the signature for this program-made choice.
        ignoreComboBoxFromChanges = true
        val ownAddresses = if (editExisting) message.mailFrom else message.mailTo
        val accountAddresses = comboFrom.items.filter { it != null && it.fkMailAccount == message.fkMailAccount }
        // Takes the first address of the message's account found in the own addresses, else the
        // account's first address, else null.
        comboFrom.value = accountAddresses.firstOrNull { StringUtils.containsIgnoreCase(ownAddresses, it!!.emailaddress) }
                ?: accountAddresses.firstOrNull()
        ignoreComboBoxFromChanges = false

        // When editing an existing message this argument is false, whatever the field says.
        listViewAttachmentsObject = MailAttachmentsPanel(listViewAttachments, listViewAttachments, message, programSettings,
                buttonAttach, splitPane, "emailcomposerdivider", 0.75, false, true,
                !editExisting && ignoreExistingAttachmentsExceptEmbeddedAttachments, false, null)
        htmlMailEditor.loadHtml(body) { zoomRefresher.redraw() }
    }

    private fun quoteHeader(message: MailMessage): String {
        val from = ContactTextUtils.escapeHtmlWithLineBreaks(AppUtils.formatEmailAddresses(message.mailFrom))
        // Without a date the header is only "sender:".
        val date = message.mailDateAsDate ?: return "$from:"
        return programSettings.db.getDateFormat().format(date) + " " +
                CalendarEventStore.createTimeFormat(programSettings.db.getTimeZone()).format(date) + ", " + from + ":"
    }

    /**
     * Takes up a saved draft: its message (recipients, body) and its attachments.
     */
    fun restoreDraft(mailDraft: MailDraft) {
        this.mailDraft = mailDraft
        // If the draft message is gone, only the attachments come back and the fields stay as they
        // are.
        val saved = MailManager.getMailStorage().messages.findByMessageId(mailDraft.fkMailAccount, mailDraft.draftMessageId)
        if (saved != null) {
            draftMessage = saved
            multiAutocompleteFieldTo.setText(saved.mailTo ?: "")
            multiAutocompleteFieldCc.setText(saved.mailCc ?: "")
            multiAutocompleteFieldBcc.setText(saved.mailBcc ?: "")
            textFieldSubject.text = saved.subject
            comboPriority.value = saved.emailPriority
            htmlMailEditor.loadHtml(saved.bodyHtml) { zoomRefresher.redraw() }
        }
        for (attachment in Database.getInstance().selectWhereArgs(MailDraftAttachment::class.java, "fkMailDraft=?", mailDraft.pk)) {
            listViewAttachments.items.add(MailAttachment(attachment.mimeType, false, attachment.filename, attachment.data, attachment.filename))
        }
        listViewAttachmentsObject.updatePanelVisibility()
    }

    /** Inserts the HTML where the cursor is. */
    fun onInsertTextAfterCursor(html: String) {
        htmlMailEditor.storeValue("insertHTML", html)
    }

    /** The mail as it stands in the composer. */
    private fun buildMessage(): MailMessage {
        // Needs setMailMessage first; saveDraft checks this, onSend does not.
        val original = mailMessage!!
        val sender = comboFrom.value
        val message = MailMessage()
        // The chosen sender's account wins; otherwise the original's account and that account's
        // address are used.
        message.fkMailAccount = sender?.fkMailAccount ?: original.fkMailAccount
        message.mailFrom = sender?.nameAndEmail
                ?: MailManager.getMailStorage().accountStore.getByPk(message.fkMailAccount)?.emailaddress
        message.mailTo = multiAutocompleteFieldTo.text
        message.mailCc = multiAutocompleteFieldCc.text
        message.mailBcc = multiAutocompleteFieldBcc.text
        message.subject = textFieldSubject.text
        message.setBodyHtml(htmlMailEditor.getCleanHtml())
        message.emailPriority = comboPriority.value ?: EmailPriority.DEFAULT
        message._attachments = ArrayList(listViewAttachments.items)
        // Editing keeps the original threading headers. A reply uses the answered id: References
        // "<a> <b>" and id "<c>" give "<a> <b> <c>"; null references give "<c>".
        if (editExisting) {
            message.mailInReplyTo = original.mailInReplyTo
            message.mailReferences = original.mailReferences
        } else if (!forwardEmail && original._isReply) {
            message.mailInReplyTo = original.messageId
            message.mailReferences = listOfNotNull(original.mailReferences, original.messageId).joinToString(" ")
        }
        message.threadId = original.threadId
        message.mailDateAsDate = Date()
        return message
    }

    @FXML
    fun onSend() {
        val message = buildMessage()
        // Disabled before the background send, so a second click cannot send twice; it is enabled
        // again only on failure.
        buttonSend.isDisable = true
        MailManager.executor.submit {
            try {
                // The !! throws inside the try, so a missing account shows as an error dialog.
                val account = MailManager.getMailStorage().accountStore.getByPk(message.fkMailAccount)!!
                MailManager.send(account, message, null)
                // UI work goes back to the FX thread.
                DialogUtils.runOnFxThread {
                    markOriginal()
                    deleteDraft(true)
                    closeWindow()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                DialogUtils.runOnFxThread {
                    buttonSend.isDisable = false
                    DialogUtils.showError(e)
                }
            }
        }
    }

    // the answered mail is answered now, the forwarded one forwarded
    private fun markOriginal() {
        val original = (if (forwardEmail) originalEmailThatIsBeingForwarded else mailMessage) ?: return
        // Edited messages, messages with pk 0, and originals that are neither forwarded nor
        // replies are not marked.
        if (editExisting || original.pk == 0 || !(forwardEmail || original._isReply)) return
        if (forwardEmail) original.forwarded = true else original.answered = true
        MailManager.getMailStorage().messages.save(original)
        original.fireChangedListener(MailMessage.ChangeType.FLAGS)
    }

    /** Keeps the draft and closes the composer; the draft opens again at the next start. */
    @FXML
    fun onSaveDraft() {
        saveDraft()
        closeWindow()
    }

    /**
     * Saves the mail as a draft message with a [MailDraft] record (and its attachments) to open it again.
     */
    fun saveDraft() {
        // Nothing is saved before setMailMessage.
        if (mailMessage == null) return
        val message = buildMessage()
        message.draft = true
        val saved = draftMessage
        // Reusing pk and messageId makes each save overwrite the same draft message; the first
        // save gets a new "<uuid@prilelia>" id.
        if (saved != null) {
            message.pk = saved.pk
            message.messageId = saved.messageId
        } else {
            message.messageId = "<" + UUID.randomUUID() + "@prilelia>"
        }
        MailManager.getMailStorage().messages.save(message)
        draftMessage = message

        val draft = mailDraft ?: MailDraft()
        draft.fkMailAccount = message.fkMailAccount
        draft.mailFrom = message.mailFrom
        draft.subject = message.subject
        draft.mailInReplyTo = message.mailInReplyTo
        // The draft record holds the ids of the original message and, separately, those of the
        // draft message.
        draft.messageId = mailMessage!!.messageId
        draft.mailId = mailMessage!!.mailId
        draft.threadId = mailMessage!!.threadId
        draft.draftMessageId = message.messageId
        draft.draftMailId = message.mailId
        draft.draftThreadId = message.threadId
        // The draft is saved before the attachments are built, so they take the stored draft's pk.
        Database.getInstance().save(draft)
        mailDraft = draft

        val attachments = listViewAttachments.items.map {
            val attachment = MailDraftAttachment()
            attachment.fkMailDraft = draft.pk
            attachment.mimeType = it.mimeType
            attachment.filename = it.filename
            attachment.data = it.data
            attachment
        }
        val existing = Database.getInstance().selectWhereArgs(MailDraftAttachment::class.java, "fkMailDraft=?", draft.pk)
        // Syncs against the stored rows instead of deleting and inserting them all.
        ListSyncer.syncLists(attachments, existing, MailDraftAttachmentSync())
    }

    // the draft record with its attachments goes, with the draft message when the mail is done with
    private fun deleteDraft(withMessage: Boolean) {
        // No autosave runs are scheduled after this, so none can recreate the deleted draft.
        draftTimer.cancel()
        mailDraft?.let { draft ->
            for (attachment in Database.getInstance().selectWhereArgs(MailDraftAttachment::class.java, "fkMailDraft=?", draft.pk)) {
                Database.getInstance().deleteEntity(attachment)
            }
            Database.getInstance().deleteEntity(draft)
        }
        mailDraft = null
        if (withMessage) {
            draftMessage?.let { MailManager.getMailStorage().messages.remove(it) }
            draftMessage = null
        }
    }

    private fun onCloseRequest(event: WindowEvent) {
        // OK deletes the draft and its message; Cancel or a dismissed dialog consumes the event,
        // so the window stays open.
        val alert = Alert(Alert.AlertType.CONFIRMATION, programSettings.resourceBundle.getString("discardchanges"), ButtonType.OK, ButtonType.CANCEL)
        alert.headerText = programSettings.resourceBundle.getString("discard")
        val result = alert.showAndWait()
        if (result.isPresent && result.get() == ButtonType.OK) {
            deleteDraft(true)
        } else {
            event.consume()
        }
    }

    private fun closeWindow() {
        // Stage.close does not send a close request, so the discard dialog is not shown after
        // sending or saving a draft.
        draftTimer.cancel()
        (htmlEditor.scene?.window as? Stage)?.close()
    }

    companion object {
        private const val AUTOSAVE_MILLIS = 60000L
    }
}
