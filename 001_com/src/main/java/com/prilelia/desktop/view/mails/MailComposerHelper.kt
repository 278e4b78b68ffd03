/*
 * Opens the mail composer and the account settings dialogs, and fills the composer from an
 * existing message, a draft or the given fields. Each public open method calls
 * DialogUtils.openDialog with an FXML path, a caption and a callback that receives the controller.
 * The callback passes that controller to one private method, which builds a MailMessage and hands
 * it to MailComposerView.setMailMessage. The four composer openers all use the "sendasemail"
 * caption and the same mailcomposer.fxml, and they pass false as the last argument. Only the
 * account settings dialog passes true.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.controller.AppUtils
import com.prilelia.desktop.controller.settings.EmailAccountSettingsController
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailDraft
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.view.modularlayout.LayoutContext
import javax.mail.internet.InternetAddress
import org.apache.commons.lang.StringUtils

object MailComposerHelper {

    fun openReply(mail: MailMessage, programSettings: LayoutContext, replyAll: Boolean) {
        DialogUtils.openDialog(programSettings.resourceBundle.getString("sendasemail"), "/com/prilelia/desktop/controller/mailcomposer.fxml", programSettings, { view: MailComposerView ->
            fillReplyRecipients(mail, replyAll, view)
        }, false)
    }

    /**
     * Every field after programSettings is optional. With accountPk null, fillNewMessage picks an
     * account itself.
     */
    fun openNewMail(accountPk: Int?, programSettings: LayoutContext, to: String? = null, subject: String? = null, body: String? = null) {
        DialogUtils.openDialog(programSettings.resourceBundle.getString("sendasemail"), "/com/prilelia/desktop/controller/mailcomposer.fxml", programSettings, { view: MailComposerView ->
            fillNewMessage(accountPk, to, subject, body, view)
        }, false)
    }

    fun openDraft(mailDraft: MailDraft, programSettings: LayoutContext) {
        DialogUtils.openDialog(programSettings.resourceBundle.getString("sendasemail"), "/com/prilelia/desktop/controller/mailcomposer.fxml", programSettings, { view: MailComposerView ->
            restoreDraftMessage(mailDraft, view)
        }, false)
    }

    fun openMessageCopy(mailDraft: com.prilelia.desktop.model.db.mails.MailMessage, programSettings: LayoutContext) {
        DialogUtils.openDialog(programSettings.resourceBundle.getString("sendasemail"), "/com/prilelia/desktop/controller/mailcomposer.fxml", programSettings, { view: MailComposerView ->
            copyMessageForEdit(mailDraft, view)
        }, false)
    }

    fun openAccountSettings(account: MailAccount, programSettings: LayoutContext) {
        var caption = account.emailaddress
        if (account.accountType == MailAccount.MailAccountType.IMAP) {
            caption += "@" + account.imapHost + ":" + account.imapPort
        }
        DialogUtils.openDialog(caption, "/com/prilelia/desktop/controller/emailaccountsettings.fxml", programSettings, { controller: EmailAccountSettingsController ->
            setAccountOnController(account, controller)
        }, true)
    }
    
    /**
     * Calls setMailMessage for both plain replies and reply-all. Only reply-all also rebuilds the
     * To field, so a plain reply leaves the recipients to setMailMessage.
     */
    private fun fillReplyRecipients(mail: MailMessage, replyAll: Boolean, view: MailComposerView) {
        view.setMailMessage(mail, false)
        if (replyAll) {
            val recipients = ArrayList<InternetAddress>()
            // Add sender
            if (!mail.mailReplyTo.isNullOrEmpty()) {
                // Reply-To is used in place of From. From is read only when Reply-To is null or
                // empty.
                recipients.addAll(InternetAddress.parse(mail.mailReplyTo))
            } else if (!mail.mailFrom.isNullOrEmpty()) {
                recipients.addAll(InternetAddress.parse(mail.mailFrom))
            }
            // Add cc
            if (!mail.mailCc.isNullOrEmpty()) {
                recipients.addAll(InternetAddress.parse(mail.mailCc))
            }
            // Add original recipients, but remove own addresses.
            recipients.addAll(InternetAddress.parse(mail.mailTo.orEmpty()).filter { address ->
                val senderAddresses = MailManager.getMailStorage().senderAddresses.senderAddresses.filter {
                    // An original To address is dropped if it matches, ignoring case, any stored
                    // sender address of the same account as the mail. Addresses of other accounts
                    // stay. InternetAddress.parse and the InternetAddress constructor throw
                    // AddressException on malformed input, and nothing here catches it.
                    it.fkMailAccount == mail.fkMailAccount && StringUtils.equalsIgnoreCase(InternetAddress(it.emailaddress).address, address.address)
                }
                if (senderAddresses.isNotEmpty()) {
                    false
                } else {
                    true
                }
            })

            val copiedRecipients = AppUtils.copyAddresses(recipients)
            // Example: Reply-To empty, From "a@x", Cc "b@x", To "me@x, c@x", where me@x is a
            // sender address of this account. The result is "a@x, b@x, c@x", joined with ", " by
            // InternetAddress.toString.
            val to = InternetAddress.toString(copiedRecipients.toTypedArray())
            view.multiAutocompleteFieldTo.setText(to)
        }
    }
    
    private fun fillNewMessage(accountPk: Int?, to: String?, subject: String?, body: String?, view: MailComposerView) {
        val message = com.prilelia.desktop.model.db.mails.MailMessage()
        // first() throws NoSuchElementException when the account store has no items and no
        // accountPk was given.
        val account = accountPk ?: MailManager.getMailStorage().accountStore.items.first()!!.pk
        message.fkMailAccount = account
        message.mailFrom = to
        message.subject = subject
        message._isReply = false
        message.bodyHtml = body ?: ""
        // quoteEmail is cleared before setMailMessage runs. A null body becomes an empty HTML
        // body.
        view.quoteEmail = false

        view.setMailMessage(message, false)
    }

    private fun restoreDraftMessage(mailDraft: MailDraft, view: MailComposerView) {
        val message = MailMessage()
        // A draft that has its own draftMessageId is reopened under its draft ids, with true
        // passed to setMailMessage. Any other draft is rebuilt from the reply fields, with false
        // passed.
        if (mailDraft.draftMessageId != null) {
            // Open mail composer for existing message.
            message.fkMailAccount = mailDraft.fkMailAccount
            message.mailFrom = mailDraft.mailFrom
            message.subject = mailDraft.subject
            message.bodyHtml = ""
            message.mailInReplyTo = mailDraft.mailInReplyTo
            message.messageId = mailDraft.draftMessageId
            message.mailId = mailDraft.draftMailId
            message.threadId = mailDraft.draftThreadId

            view.setMailMessage(message, true)
        } else {
            // Open mail composer for reply.
            message.fkMailAccount = mailDraft.fkMailAccount
            message.mailFrom = mailDraft.mailFrom
            message.subject = mailDraft.subject
            message.bodyHtml = ""
            // In this branch the two ids are crossed: the draft's mailInReplyTo goes into
            // messageId, and the draft's messageId goes into mailInReplyTo.
            message.messageId = mailDraft.mailInReplyTo
            message.mailInReplyTo = mailDraft.messageId
            message.mailId = mailDraft.mailId
            message.threadId = mailDraft.threadId

            view.setMailMessage(message, false)
        }
        // Runs after setMailMessage in both branches, and bodyHtml was left empty in both.
        view.restoreDraft(mailDraft)
    }

    private fun copyMessageForEdit(mailDraft: com.prilelia.desktop.model.db.mails.MailMessage, view: MailComposerView) {
        // Every address, body, id and thread field is copied, pk included, and true is passed to
        // setMailMessage. quoteEmail is cleared before that call.
        view.quoteEmail = false
        val message = MailMessage()
        // Open mail composer for existing message.
        message.fkMailAccount = mailDraft.fkMailAccount
        message.mailFrom = mailDraft.mailFrom
        message.mailTo = mailDraft.mailTo
        message.mailCc = mailDraft.mailCc
        message.mailBcc = mailDraft.mailBcc
        message.subject = mailDraft.subject
        message.bodyHtml = mailDraft.bodyHtml
        message.bodyPlain = mailDraft.bodyPlain
        message.messageId = mailDraft.messageId
        message.mailInReplyTo = mailDraft.mailInReplyTo
        message.mailId = mailDraft.mailId
        message.threadId = mailDraft.threadId
        message.pk = mailDraft.pk

        view.setMailMessage(message, true)
    }



    private fun setAccountOnController(account: MailAccount, controller: EmailAccountSettingsController) {
        controller.setMailAccount(account)
    }
}
