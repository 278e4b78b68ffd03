package com.prilelia.desktop.network.exchange

import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.network.mail.MailManager

// Matches messages of this account that are no longer in any label.
@Suppress("unused")
internal class IsUnlinkedMessage(private val sync: ExchangeMailAdapter) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Boolean {
        val message = (p1 as MailMessage)
        // Unlinked only when it belongs to this account and no label-to-message link remains.
        return message.fkMailAccount == sync.mailAccount.pk && MailManager.getMailStorage()
                .labelMessages.getLabelToMessages(message.pk).size == 0
    }

}
