/*
 * Deletes a mail account and all data linked to it by fkMailAccount: threads, messages,
 * label-to-message mappings, labels, sender addresses and aliases. Where the repository keeps an
 * in-memory list, the matching entries are removed with a filter and the rows are deleted inside
 * the same synchronized block on that list. This keeps the cached list and the table changing
 * together for any code that locks the same list.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailAlias
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailLabelToMessage
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.model.db.mails.MailSenderAddress
import com.prilelia.desktop.model.db.mails.MailThread
import com.prilelia.desktop.persistency.Database

internal class AccountDeletionHandler(private val owner: MailRepository) : (MailAccount) -> Unit {
    override fun invoke(mailAccount: MailAccount) {
        // The account row goes first, and the rows that point to it are deleted after it.
        Database.getInstance().deleteEntity(mailAccount)
        synchronized(owner.threads.items) {
            owner.threads.items.removeIf(ThreadAccountFilter(mailAccount))
            Database.getInstance().deleteWhere("fkMailAccount=?", MailThread::class.java, listOf(
                    mailAccount.pk))
        }
        synchronized(owner.messages.items) {
            owner.messages.items.removeIf(MessageAccountFilter(mailAccount))
            Database.getInstance().deleteWhere("fkMailAccount=?", MailMessage::class.java, listOf(
                    mailAccount.pk))
        }
        val mappings = owner.labelMessages.mailObjectsCache
        Database.getInstance().deleteWhere("fkMailAccount=?", MailLabelToMessage::class.java,
                                           listOf(mailAccount.pk))
        // Cached mappings are pruned after their rows are deleted. Each entry is taken off the
        // keyMap list found through keySelector. If no list exists for that key, ?. skips it.
        mappings.filter(AccountMatchFilter(mailAccount)).forEach {
            // Only keyMap is locked, and it is locked per entry, so the other mappings stay
            // available between removals.
            synchronized(mappings.keyMap) {
                mappings.keyMap.getList(mappings.keySelector(it))?.remove(it)
            }
        }
        // Remove the account's labels
        synchronized(owner.labels.items) {
            owner.labels.items.removeIf(MailLabelAccountFilter(mailAccount))
            Database.getInstance().deleteWhere("fkMailAccount=?", MailLabel::class.java, listOf(mailAccount.pk))
        }
        synchronized(owner.senderAddresses.senderAddresses) {
            owner.senderAddresses.senderAddresses.removeIf(MailSenderAccountFilter(mailAccount))
            Database.getInstance().deleteWhere("fkMailAccount=?", MailSenderAddress::class.java, listOf(mailAccount.pk))
        }
        // Aliases have no cached list here; SenderAddressRegistry reads them from the database
        // when it rebuilds.
        Database.getInstance().deleteWhere("fkMailAccount=?", MailAlias::class.java, listOf(
                mailAccount.pk))
    }
}
