/*
 * Predicate that accepts a label-to-message relation only when it is flagged deleted and also
 * belongs to the given account id.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.desktop.model.db.mails.MailLabelToMessage

class DeletedAccountFilter(private val accountId: Int) :
    (MailLabelToMessage) -> Boolean {
    override fun invoke(mailLabelToMessage: MailLabelToMessage): Boolean {
        return mailLabelToMessage.deleted && mailLabelToMessage.fkMailAccount == accountId
    }
}
