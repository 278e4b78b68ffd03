/*
 * Wraps another EntityCache of messages, passes the basic cache operations straight to it, and
 * adds lookups over its item list by account, mail id, message id, label and uid. Label lookups
 * first read the label-to-message links from the MailLabelStore and then map each link's message
 * key back to a cached message. The shared items list may be changed by other threads, so lookups
 * either lock it, copy it, or retry after a ConcurrentModificationException. A companion function
 * gathers the messages related to one message across the whole mail store.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.model.db.mails.MailMessageList
import com.prilelia.desktop.persistency.EntityCache
import com.prilelia.desktop.persistency.ObservableEntityList
import com.sun.javafx.collections.ObservableListWrapper
import javafx.beans.property.BooleanProperty
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import org.apache.commons.lang.StringUtils
import java.util.ConcurrentModificationException

class MailMessageCache(private val mailObjectsCache: EntityCache<MailMessage>,
                       private val labelToMessage: MailLabelStore)
    : EntityCache<MailMessage> {

    /**
     * The list is read from the wrapped cache on every access, so all lookups below work on its
     * live list.
     */
    override val items: ObservableEntityList<MailMessage> get() {
        return mailObjectsCache.items
    }

    override fun addAll(mailMessages: List<MailMessage>) {
        mailObjectsCache.addAll(mailMessages)
    }

    override fun save(obj: MailMessage) {
        mailObjectsCache.save(obj)
    }

    override fun remove(obj: MailMessage) {
        mailObjectsCache.remove(obj)
    }

    override fun getByPk(pk: Int): MailMessage? {
        return mailObjectsCache.getByPk(pk)
    }

    /**
     * The first search runs without a lock; only if it is disturbed by a concurrent change is it
     * repeated once while holding the list's monitor.
     */
    fun findByMailId(accountId: Int, mailId: String?): MailMessage? {
        try {
            if (mailId == null) return null
            return items.find {
                it.fkMailAccount == accountId && StringUtils.equals(it.mailId, mailId)
            }
        } catch (e:ConcurrentModificationException){
            // Retry while holding the lock of the list.
            return synchronized(items) {
                if (mailId == null) null
                else items.find {
                    it.fkMailAccount == accountId && StringUtils.equals(it.mailId, mailId)
                }
            }
        }
    }

    /**
     * A null accountId searches all accounts; the first match in list order is returned.
     */
    fun findByMessageId(accountId: Int?, messageId: String?): MailMessage? {
        if (messageId == null) return null
        synchronized(items) {
            return items.find {
                (accountId == null || it.fkMailAccount == accountId) && StringUtils.equals(it.messageId, messageId)
            }
        }
    }

    /**
     * The result is a new list, so the caller can iterate it after the lock is released.
     */
    fun findAllByMailId(accountId: Int?, mailId: String?): List<MailMessage> {
        if (mailId == null) return emptyList()
        synchronized(items) {
            return items.filter {
                (accountId == null || it.fkMailAccount == accountId) && StringUtils.equals(it.mailId, mailId)
            }.toList()
        }
    }

    /**
     * Only the links of the given label are searched, deleted ones included, and uids are compared
     * with ==; the result is null when no link matches or the linked message is not cached.
     */
    fun findByLabelAndUid(label: MailLabel?, mailUid: Long?): MailMessage? {
        val mailLabelToMessages = labelToMessage.getLabelToMessagesOf(label)
        return mailLabelToMessages.find {
            it.mailUid == mailUid
        }?.let {
            getByPk(it.fkMailMessage)
        }
    }

    /**
     * The two locks are taken one after the other, never nested: first the matching message keys
     * are collected into a HashSet, then items are filtered by those keys. The returned list is a
     * copy and does not follow later changes; a null label gives an empty list.
     */
    fun getMessagesForLabel(label: MailLabel?): ObservableList<MailMessage>? {
        if (label == null) return FXCollections.emptyObservableList()
        val labelToMessages = labelToMessage.getLabelToMessagesOf(label)
        val messageIds = synchronized(labelToMessages) {
            labelToMessages
                    .filter { mailLabelToMessage -> !mailLabelToMessage.deleted && mailLabelToMessage.fkMailLabel == label.pk }
                    .map { mailLabelToMessage -> mailLabelToMessage.fkMailMessage }
                    .toHashSet()
        }
        return synchronized(items) {
            ObservableListWrapper(ArrayList(items.filter { messageIds.contains(it.pk) }))
        }
    }

    fun messagesOf(mailAccount: MailAccount): List<MailMessage> {
        // The copy is filtered, not the shared list, so callers iterate a stable snapshot.
        return ArrayList(items).filterNotNull().filter { it.fkMailAccount == mailAccount.pk }
    }

    fun saveAll(mailMessages: List<MailMessage>) {
        mailMessages.forEach { save(it) }
    }

    /**
     * If copying fails with ConcurrentModificationException, the copy is attempted exactly once
     * more; a second failure propagates to the caller.
     */
    fun getNeedsUpload(mailAccount: MailAccount): List<MailMessage> {
        try {
            return ArrayList(items).filter {
                it.fkMailAccount == mailAccount.pk && it.needsUpload
            }
        } catch (e:java.util.ConcurrentModificationException) {
            return ArrayList(items).filter {
                it.fkMailAccount == mailAccount.pk && it.needsUpload
            }
        }
    }

    companion object {
        /**
         * The result always starts with the given message, and only that message is returned when
         * the flag is false. Otherwise every message of the same account that matches by
         * references, by reply header in either direction, by sender ignoring case, or by
         * appearing in the message's own reference list is added through the MailMessageList
         * wrapper. The list is sorted with MailDateComparator when it holds more than one message.
         */
        @JvmStatic
        fun findRelatedMessages(mailMessage: MailMessage, continueDownloadOfRelatedMessages: BooleanProperty): ObservableList<MailMessage> {
            val messages = ObservableListWrapper(ArrayList<MailMessage>())
            messages.add(mailMessage)
            val c = MailMessageList(messages)
            if (!continueDownloadOfRelatedMessages.get() == true) {
                return messages
            }

            // Trimmed so that reference entries with surrounding spaces still match a message id.
            val references = mailMessage.mailReferencesList.map { it.trim() }

            // Messages of the same account that are linked by references, reply headers or sender.
            val allMessages = MailManager.getMailStorage().messages.items
            synchronized(allMessages) {
                c.addAll(allMessages
                        .filter {
                            it.fkMailAccount == mailMessage.fkMailAccount &&
                                    (it.mailReferences?.contains(mailMessage.messageId) == true
                                            || !StringUtils.isBlank(it.mailInReplyTo) && it.mailInReplyTo == mailMessage.messageId
                                            || !StringUtils.isBlank(it.messageId) && it.messageId == mailMessage.mailInReplyTo
                                            || StringUtils.equalsIgnoreCase(it.mailFrom, mailMessage.mailFrom)
                                            || references.contains(it.messageId))
                        })
            }

            if (messages.size > 1) {
                messages.sortWith(MailDateComparator<MailMessage>())
            }
            return messages
        }
    }
}
