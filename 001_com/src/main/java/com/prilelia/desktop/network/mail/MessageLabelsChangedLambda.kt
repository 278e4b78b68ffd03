/*
 * Runs label changes for a batch of messages. First it applies the inbox label. Then, for each
 * account group, it saves that account's messages through the account's sync adapter, clears
 * needsUpload and adds them to message storage. Finally it fires a LABELS change for every
 * message.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.desktop.model.db.mails.MailMessage

/**
 * Saves the given messages through the sync adapter of their account and notifies their label listeners.
 */
internal class MessageLabelsChangedLambda(private val messages: List<MailMessage>) : () -> Unit {
    override fun invoke() {
        MailManager.instance.applyInboxLabel(messages)
        val groupByAccount = MailManager.instance.groupMessagesByAccount(messages)
        groupByAccount.keys().forEach { fkMailAccount ->
            val listMailMessages = groupByAccount.getList(fkMailAccount)
            if (listMailMessages != null) {
                // The !! throws if no account is stored for a group key.
                val account = MailManager.instance.mailStorage.accountStore.getByPk(fkMailAccount)!!
                val accountAdapter = MailManager.instance.getSyncAdapterFor(account)
                accountAdapter.saveMessages(listMailMessages)
                // Cleared only after saveMessages returns, so a failing save leaves the flags set
                // and storage unchanged.
                listMailMessages.forEach { m -> m.needsUpload = false }
                MailManager.instance.mailStorage.messages.addAll(listMailMessages)
            }
        }
        messages.forEach { it.fireChangedListener(MailMessage.ChangeType.LABELS) }
    }
}
