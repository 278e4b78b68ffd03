/*
 * Keeps label-to-message relations in a cache keyed by message primary key and resolves them to
 * labels through a per-account label cache. Relations are replaced wholesale, synced against
 * received labels through LabelSyncHandler, or edited one at a time. Lookups read the cache and
 * filter it with the match-filter predicates. Relation lists returned by getLabelToMessages are
 * copies, so changing them does not touch the cache.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.common.formatting.ListSyncer
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailLabelToMessage
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.persistency.EntityKeyedCache

class MailLabelStore(
    val mailObjectsCache: EntityKeyedCache<MailLabelToMessage, Int>,
    private val mailLabelsUtilsCache: MailLabelCache
) {

    /**
     * Replaces all label-to-message relations for the given [message] with [labelToMessageList].
     */
    fun saveLabelToMessages(message: MailMessage, labelToMessageList: List<MailLabelToMessage>) {
        // Holding the lock on the key map makes removing the old relations and installing the new
        // list one step for any other code that synchronizes on the same map.
        synchronized(mailObjectsCache.keyMap) {
            // Remove the old relations for this message inside the lock
            mailObjectsCache.keyMap.getList(message.pk)?.forEach { old ->
                mailObjectsCache.removeObject(old)
            }
            mailObjectsCache.keyMap.replaceList(message.pk, labelToMessageList.toMutableList())
        }
        // Hand each new relation to the add callback
        for (rel in labelToMessageList) {
            // This runs outside the lock, after the key map already holds the new list.
            mailObjectsCache.addObject(rel)
        }
    }

    fun syncLabels(message: MailMessage, labels: List<MailLabel>, folderUids: List<FolderUid>?) {
        // The syncer works on a copy of the stored relations, so the handler's cache writes leave
        // the compared list unchanged.
        ListSyncer.syncLists(
            labels, getLabelToMessages(message.pk),
            LabelSyncHandler(message, folderUids, this)
        )
    }

    fun findLabelByName(accountId: Int, name: String, createMissing: Boolean): MailLabel? {
        // A leading backslash is stripped and sets the last argument to true, so \Sent is looked
        // up as Sent with true, while Sent is looked up with false.
        return if (name.startsWith('\\')) {
            mailLabelsUtilsCache.getOrCreateLabel(accountId, name.substring(1), createMissing, true)
        } else {
            mailLabelsUtilsCache.getOrCreateLabel(accountId, name, createMissing, false)
        }
    }

    fun getMessageLabels(mailMessage: MailMessage?): List<MailLabel> {
        return mailMessage?.let {
            // A null message or any exception yields an empty list, and deleted relations are
            // excluded.
            try {
                getLabelsForMessage(mailMessage.pk, mailMessage.fkMailAccount, true)
            } catch (e: Exception) {
                e.printStackTrace()
                emptyList()
            }
        }.orEmpty()
    }

    fun getLabelsForMessage(
        mailMessageId: Int,
        mailAccountId: Int,
        excludeDeleted: Boolean
    ): List<MailLabel> {
        // With excludeDeleted set to true, relations flagged deleted are dropped. With false, all
        // relations of the message are kept.
        val relevantMailLabelToMessage = mailObjectsCache.getByKey(mailMessageId).orEmpty()
            .filter { rel: MailLabelToMessage -> !excludeDeleted || !rel.deleted }
            .filter { rel: MailLabelToMessage -> mailMessageId != null && rel.fkMailMessage == mailMessageId }
        if (relevantMailLabelToMessage.isEmpty()) {
            return emptyList()
        }
        val mailLabels: List<MailLabel> = mailLabelsUtilsCache.getSortedLabels(mailAccountId)
        val labelMap = mailLabels.associateBy { it.pk }
        // Relations whose label is not among the account's labels are dropped. The result follows
        // relation order, not the label sort order.
        return relevantMailLabelToMessage.mapNotNull { rel: MailLabelToMessage ->
            labelMap[rel.fkMailLabel]
        }
    }

    fun getLabelToMessages(mailMessageId: Int): List<MailLabelToMessage> {
        // Returns a fresh copy, which is empty when the message has no relations.
        return ArrayList(mailObjectsCache.getByKey(mailMessageId) ?: ArrayList<MailLabelToMessage>())
    }

    fun getLabelToMessagesOf(mailLabel: MailLabel?): List<MailLabelToMessage> {
        return mailObjectsCache.filter(LabelMatchFilter(mailLabel))
    }

    fun saveLabelToMessage(obj: MailLabelToMessage) {
        mailObjectsCache.put(obj)
    }

    /**
     * Removes all label relations of the message with the given [pk].
     * Returns true if there were any.
     */
    fun deleteMessageLabels(pk: Int): Boolean {
        // The copy taken here is not changed by the deletes, so its size still reports whether any
        // relations existed.
        val mailLabelToMessages = getLabelToMessages(pk)
        deleteLabelToMessages(mailLabelToMessages)
        return mailLabelToMessages.isNotEmpty()
    }

    fun deleteLabelToMessages(labelsToRemove: List<MailLabelToMessage>) {
        for (labelToMessage in labelsToRemove) {
            mailObjectsCache.delete(labelToMessage)
        }
    }

    fun findLabelToMessage(mailLabelId: Int, mailMessageId: Int): MailLabelToMessage? {
        return mailObjectsCache.getByKey(mailMessageId)?.firstOrNull { it.fkMailLabel == mailLabelId }
    }

    fun saveAll(labelToMessagesToSave: ArrayList<MailLabelToMessage>) {
        for (labelToMessage in labelToMessagesToSave) {
            mailObjectsCache.put(labelToMessage)
        }
    }

    /**
     * Removes the relations marked as deleted for the given account.
     * @param account the mail account id
     */
    fun purgeDeletedForAccount(account: Int) {
        // Relations that are not flagged deleted, or that belong to other accounts, are kept.
        for (labeltoMessage in mailObjectsCache.filter(DeletedAccountFilter(account))) {
            mailObjectsCache.removeObject(labeltoMessage)
        }
    }
}
