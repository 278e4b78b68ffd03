/*
 * Maps an EWS e-mail onto the program's mail record. toMailMessage makes a new MailMessage and
 * hands it to fillMailMessage, which sets the account key, ids, subject, addresses, dates and
 * flags on the given record. The body and the file attachments are read only when withContent is
 * true, so callers passing true need an e-mail bound with those properties. Address fields go
 * through toAddresses and toAddress, which render each address in RFC 822 form.
 */
package com.prilelia.desktop.network.exchange

import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailAttachment
import com.prilelia.desktop.model.db.mails.MailMessage
import javax.mail.internet.InternetAddress
import microsoft.exchange.webservices.data.core.enumeration.property.BodyType
import microsoft.exchange.webservices.data.core.service.item.EmailMessage
import microsoft.exchange.webservices.data.property.complex.EmailAddress
import microsoft.exchange.webservices.data.property.complex.EmailAddressCollection
import microsoft.exchange.webservices.data.property.complex.FileAttachment

/**
 * Converts the e-mails of an Exchange server (EWS) into mail messages of an account.
 */
object MailConverter {

    /**
     * A new mail message of the account with the values of the e-mail; with [withContent] also its body
     * and attachments (the e-mail must have been bound with them).
     */
    fun toMailMessage(email: EmailMessage, mailAccount: MailAccount, withContent: Boolean): MailMessage {
        return fillMailMessage(email, mailAccount, MailMessage(), withContent)
    }

    /**
     * Copies the values of the e-mail into the mail message of the account.
     */
    fun fillMailMessage(email: EmailMessage, mailAccount: MailAccount, mailMessage: MailMessage,
            withContent: Boolean): MailMessage {
        mailMessage.fkMailAccount = mailAccount.pk
        mailMessage.mailId = email.id.uniqueId
        mailMessage.messageId = email.internetMessageId
        mailMessage.threadId = email.conversationId?.uniqueId
        mailMessage.subject = email.subject
        mailMessage.mailFrom = email.from?.let { toAddress(it) }
        mailMessage.mailTo = toAddresses(email.toRecipients)
        mailMessage.mailCc = toAddresses(email.ccRecipients)
        mailMessage.mailBcc = toAddresses(email.bccRecipients)
        mailMessage.mailReplyTo = toAddresses(email.replyTo)
        mailMessage.mailInReplyTo = email.inReplyTo
        mailMessage.mailReferences = email.references
        // The mail date falls back to the received time when no sent time is set, while the
        // internal date prefers the received time; with only one of them present, both fields hold
        // it.
        mailMessage.mailDateAsDate = email.dateTimeSent ?: email.dateTimeReceived
        mailMessage.internalDate = email.dateTimeReceived ?: mailMessage.mailDateAsDate
        mailMessage.seen = email.isRead
        mailMessage.draft = email.isDraft

        if (withContent) {
            val body = email.body
            // Every body type other than HTML is stored as the plain body.
            if (body.bodyType == BodyType.HTML) {
                mailMessage.setBodyHtml(body.toString())
            } else {
                mailMessage.setBodyPlain(body.toString())
            }
            // Only file attachments are kept, and each is loaded before its content is copied; the
            // attachment count is set only here, so without content it keeps its old value.
            val attachments = email.attachments.filterIsInstance<FileAttachment>().map {
                it.load()
                MailAttachment(it.contentType, it.isInline, it.contentId, it.content, it.name)
            }
            mailMessage._attachments = attachments
            mailMessage.attachmentsCount = attachments.size
        }
        return mailMessage
    }

    private fun toAddresses(addresses: EmailAddressCollection?): String? {
        // A null collection gives null rather than an empty string, and null entries are skipped;
        // two recipients come out as "first, second".
        return addresses?.filterNotNull()?.joinToString(", ") { toAddress(it) }
    }

    private fun toAddress(address: EmailAddress): String {
        return InternetAddress(address.address, address.name).toString()
    }
}
