package com.prilelia.desktop.network.mail

import com.prilelia.desktop.foundation.ChangeNotifier2
import com.prilelia.desktop.foundation.SetDispatcher
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailImageDownloadAllowedEmail
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailLabelToMessage
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.model.db.mails.MailThread
import com.prilelia.desktop.persistency.EntityKeyedCache
import com.prilelia.desktop.persistency.MailMessageCache as MailMessageDbList
import com.prilelia.desktop.persistency.ObservableDbList
import java.util.Collections
import javax.mail.internet.InternetAddress

/**
 * Holds the mail accounts, threads, labels and messages stored on this device.
 */
class MailRepository {

    @JvmField
    val messagesChangedNotifier = ChangeNotifier2()

    /**
     * List of all messages that are synced for offline access.
     */
    @JvmField
    internal var synchronizedMessages = Collections.synchronizedList(arrayListOf<MailMessage>())

    @JvmField
    val messageListeners: SetDispatcher<MailMessagesListener, List<MailMessage>> = MailLabelListSetter()

    /**
     * This is the list of all e-mail accounts that are configured
     * on this device.
     */
    @JvmField
    val accountsChangedNotifier = ChangeNotifier2()
    @JvmField
    val accountStore = NotifyingMailCache(ObservableDbList(MailAccount::class.java, "ORDER BY sortOrder",
            removeObject = AccountDeletionHandler(this)),
                                          messagesChangedNotifier)

    /**
     * True if any account has a color other than 0.
     */
    @JvmField
    var hasColoredAccounts: Boolean = false

    init {
        updateColoredAccountFlag()
        accountsChangedNotifier.addListener { onAccountsChanged(this) }
    }

    /**
     * Caches all possible sender e-mail addresses.
     */
    @JvmField
    val senderAddresses = SenderAddressRegistry(accountStore.items)

    /**
     * This is the list of all threads that are saved on this device.
     */
    @JvmField
    val threads = MailThreadCache(
            ObservableDbList(MailThread::class.java))

    /**
     * This label does not exist by itself - it is only a reference for the
     * "Unified INBOX".
     */
    @JvmField
    val unifiedInbox = MailLabel("Unified INBOX", "Unified INBOX")

    /**
     * Id reserved for the unified inbox.
     */
    private val UNIFIED_INBOX_ID = -10

    /**
     * This is the list of all e-mail folders that are saved on this device.
     */
    @JvmField
    val labels = MailLabelCache(
            ObservableDbList(MailLabel::class.java, "ORDER BY name", removeObject = MailLabelDeleter))

    /**
     * Mapping between labels and messages.
     */
    @JvmField
    val labelMessages = MailLabelStore(
            EntityKeyedCache(MailLabelToMessage::class.java, keySelector = MailLabelMessageIdGetter), labels)

    /**
     * Index updated whenever a message is saved.
     */
    private val searchIndex = MailAttachments

    /**
     * This list contains all the e-mail addresses for which extended images should always be
     * downloaded.
     */
    @JvmField
    val imageAllowList =
            MailImageDownloadAllowedEmailCache(
                    ObservableDbList(MailImageDownloadAllowedEmail::class.java))

    /**
     * This list contains all mail messages. Includes labels.
     */
    @JvmField
    val messages = MailMessageCache(
            NotifyingMailCache(
                    MailMessageDbList(
                            MailMessage::class.java, "ORDER BY internalDate DESC",
                            addObject = MailMessageSaver,
                            removeObject = MailAttachmentCleaner(this)), messagesChangedNotifier),
            labelMessages)

    /**
     * Adds the message to the message list and notifies the listeners.
     */

    fun storeMessage(mailAccount: MailAccount, message: MailMessage) {
        // Store
        messages.items.add(message)

        // Notify listeners
        messagesChangedNotifier.notifyListeners()
    }

    /**
     * Saves a message, optionally into the given label with its UID.
     */
    fun saveMessage(mailAccount: MailAccount, mailMessage: MailMessage,
                    label: MailLabel? = null, uid: Long? = null) {
        saveMessageWithOptions(mailAccount, mailMessage, label, uid, true)
    }

    fun saveMessageWithOptions(mailAccount: MailAccount, mailMessage: MailMessage,
                               label: MailLabel?, uid: Long?,
                               serverHasContentIfUnknown: Boolean) {
        // Try to find old version
        var oldVersion: MailMessage? = null
        if (mailMessage.mailId != null) {
            oldVersion = messages.findByMailId(mailAccount.pk, mailMessage.mailId!!)
        }
        if (oldVersion == null && label != null && uid != null) {
            oldVersion = messages.findByLabelAndUid(label, uid)
        }

        mailMessage.pk = (oldVersion?.pk ?: mailMessage.pk)

        // Don't save locally modified messages
        if (oldVersion != null) {
            if (oldVersion.needsUpload || oldVersion in synchronizedMessages) {
                return
            } else if (!serverHasContentIfUnknown) {
                return
            }
        }

        mailMessage.fkMailAccount = mailAccount.pk

        if (oldVersion != null && !mailMessage.isContentDownloaded && oldVersion.isContentDownloaded) {
            // Keep the content that was already downloaded
            mailMessage.takeContentFrom(oldVersion)
        }

        // Store the count so the attachments need not be loaded later
        mailMessage.attachmentsCount = (mailMessage._attachments?.size ?: 0)

        // Store message in the cache
        messages.save(mailMessage)

        // Add label
        val lbls = labelMessages.getMessageLabels(mailMessage).toMutableList()
        if (label != null && !lbls.contains(label)) {
            lbls += label
        }
        val uids = run {
            if (label == null || uid == null) {
                listOf()
            } else {
                listOf(FolderUid(label.name, uid))
            }
        }
        labelMessages.syncLabels(mailMessage, lbls, uids)

        // Update search index
        MailAttachments.saveAttachments(mailMessage)
    }

    companion object {

        /**
         * Returns the labels for a label; for the unified inbox these are all
         * inbox folders used for it.
         */
        @JvmStatic
        fun labelsFor(label: MailLabel?):
                List<MailLabel> {
            val storage = MailManager.getMailStorage()
            return if (label == storage.unifiedInbox) {
                storage.labels.items.filter( { it.isInboxFolderForUnifiedInbox() })
            } else if (label == null) {
                listOf()
            } else {
                listOf(label)
            }
        }

        /**
         * True if multiple accounts exist, used for "Unified INBOX".
         */
        @JvmStatic
        fun hasMultipleAccounts(): Boolean {
            return MailManager.getMailStorage().accountStore.items.size > 1
        }

        private fun onAccountsChanged(repo: MailRepository) {
            repo.updateColoredAccountFlag()
        }

    }

    fun hasAccounts(): Boolean {
        return accountStore.items.isNotEmpty()
    }

    /**
     * Gets the flag for any pop3 servers.
     */
    fun hasPop3Accounts(): Boolean {
        return accountStore.items.any {
            it.accountType == MailAccount.MailAccountType.POP3
        }
    }

    private fun updateColoredAccountFlag() {
        hasColoredAccounts = accountStore.items.any {
            it.color == null || it.color != 0
        }
    }

    fun isOwnAddress(s: String?): Boolean {
        try {
            val addresses = InternetAddress.parse(s)
            if (addresses.isNotEmpty()) {
                val address = addresses[0].address
                accountStore.items.forEach {
                    InternetAddress.parse(it.emailaddress).forEach {
                        if (it.address == address) {
                            return true
                        }
                    }
                }
                senderAddresses.senderAddresses.forEach {
                    if (it.emailaddress == address) {
                        return true
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

}
