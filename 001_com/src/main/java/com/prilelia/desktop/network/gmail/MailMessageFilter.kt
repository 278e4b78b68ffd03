/*
 * Accepts a stored MailMessage only if its account, message id and thread id all match the
 * holder's account and the history message; a missing message or id throws.
 */
package com.prilelia.desktop.network.gmail

import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.model.json.GMailHistory

class MailMessageFilter(private val accountHolder: AccountHolder, private val historyMessage: GMailHistory.History.Message) :
    (MailMessage) -> Boolean {

    override fun invoke(mailMessage: MailMessage): Boolean {
        return ((mailMessage.fkMailAccount == accountHolder.account.pk) &&
                (mailMessage.messageId == historyMessage.message!!.id!!) &&
                (mailMessage.threadId == historyMessage.message!!.threadId))
    }
}
