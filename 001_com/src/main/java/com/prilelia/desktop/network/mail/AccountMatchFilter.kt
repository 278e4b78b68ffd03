/*
 * Predicate over label-to-message relations that accepts a relation only when its account key
 * equals the given account's primary key.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailLabelToMessage

class AccountMatchFilter(private val account: MailAccount) : (MailLabelToMessage) -> Boolean {
    override fun invoke(mailLabelToMessage: MailLabelToMessage): Boolean {
        return mailLabelToMessage.fkMailAccount == account.pk
    }
}
