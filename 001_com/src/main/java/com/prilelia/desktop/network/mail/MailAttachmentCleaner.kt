/*
 * Deletes a message's label links and then its stored attachments as a task on
 * MailManager.executor, so invoke returns before the database work runs.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.desktop.model.db.mails.MailAttachment
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.persistency.Database

internal class MailAttachmentCleaner(private val repository: MailRepository) : Function1<MailMessage, Unit> {
    override fun invoke(message: MailMessage) {
        MailManager.executor.submit { deleteAttachments(repository, message) }
    }

    private fun deleteAttachments(repository: MailRepository, message: MailMessage) {
        // Attachment rows are deleted only when deleteMessageLabels returns true; otherwise both
        // stay as they are.
        if (repository.labelMessages.deleteMessageLabels(message.pk)) {
            Database.getInstance().deleteWhere("fkMailMessage=?", MailAttachment::class.java, listOf(message.pk))
        }
    }
}
