/*
 * Sets the read state of a batch of messages on their servers. The messages are grouped by
 * account, each group is sent to its account's sync adapter with setRead, and afterwards each
 * message of the group is removed from synchronizedMessages.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.desktop.model.db.mails.MailMessage

internal class MailSyncUploadAction(private val messages: List<MailMessage>, private val read: Boolean) : () -> Unit {
    override fun invoke() {
        val groupByAccount = MailManager.groupMessagesByAccount(messages)
        for (accountId in groupByAccount.keys()) {
            val messagesForAccount = groupByAccount.getList(accountId)
            if (messagesForAccount != null) {
                val account = MailManager.getMailStorage().accountStore.getByPk(accountId)
                // account!! throws for an account key missing from the store, and any groups not
                // yet processed are then skipped.
                val syncAdapter = MailManager.getSyncAdapterFor(account!!)
                syncAdapter.setRead(messagesForAccount, read)

                for (message in messagesForAccount) {
                    MailManager.getMailStorage().synchronizedMessages.remove(message)
                }
            }
        }
    }
}
