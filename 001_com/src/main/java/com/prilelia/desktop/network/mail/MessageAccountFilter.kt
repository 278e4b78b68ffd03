/*
 * Predicate that is true when a message's fkMailAccount equals the account's pk; passed to
 * removeIf during account deletion.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailMessage

internal class MessageAccountFilter(private val account: MailAccount) : (MailMessage) -> Boolean {
    override fun invoke(message: MailMessage): Boolean {
        return message.fkMailAccount == account.pk
    }
    
}
