/*
 * Loads and stores the attachment rows tied to a message through fkMailMessage. getAttachments
 * uses the in-memory list of a message not yet stored (pk 0) and otherwise queries the database.
 * saveAttachments makes the stored rows match the message's list.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.desktop.model.db.mails.MailAttachment
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.persistency.Database
import com.sun.javafx.collections.ObservableListWrapper
import javafx.collections.ObservableList

object MailAttachments {
    fun getAttachments(message: MailMessage?): ObservableList<MailAttachment> {
        // A null message gives an empty list.
        message ?: return ObservableListWrapper(emptyList())
        val attachments = message._attachments
        return if (attachments != null && message.pk == 0) {
            ObservableListWrapper(attachments)
        } else {
            ObservableListWrapper(Database.getInstance().selectWhereArgs(MailAttachment::class.java, "fkMailMessage=?", message.pk))
        }
    }

    @JvmStatic
    fun saveAttachments(mailMessage: MailMessage) {
        val attachments = mailMessage._attachments
        // A null _attachments list leaves the stored rows untouched, while an empty list deletes
        // every row for the message.
        if (attachments != null) {
            var filterArguments = "fkMailMessage=?"
            if (attachments.isNotEmpty()) {
                // For attachments with pk 5 and 0 this gives "fkMailMessage=? AND pk NOT IN
                // (5,0)", so only stored rows missing from the list are deleted.
                filterArguments += " AND pk NOT IN (${attachments.map { it.pk }.joinToString(",")})"
            }
            Database.getInstance().deleteWhere(filterArguments, MailAttachment::class.java, listOf(mailMessage.pk))
            for (attachment in attachments) {
                // Only new rows or rows linked to another message are written, so unchanged
                // attachments cost no save.
                if (attachment.pk == 0 || attachment.fkMailMessage != mailMessage.pk) {
                    attachment.fkMailMessage = mailMessage.pk
                    Database.getInstance().save(attachment)
                }
            }
        }
    }
}
