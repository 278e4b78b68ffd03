package com.prilelia.desktop.network.mail

import com.prilelia.common.exchange.MultiValueMap
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.MailAuthException
import com.prilelia.desktop.foundation.PriorityComparator
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailAccount.MailAccountType
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailLabelToMessage
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.model.db.mails.MailThread
import com.prilelia.desktop.network.exchange.ExchangeMailAdapter
import com.prilelia.desktop.network.gmail.GmailSyncAdapter
import com.prilelia.desktop.network.imap.IMAPSync
import com.prilelia.desktop.network.labeluids.Pop3Sync
import com.prilelia.desktop.view.mails.FolderChangeListener
import com.prilelia.desktop.view.mails.SyncMailsProgressView
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.sun.javafx.collections.ObservableListWrapper
import com.sun.mail.imap.IMAPFolder
import javafx.application.Platform
import javafx.beans.property.BooleanProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.collections.ObservableList
import javafx.scene.control.Alert
import javafx.scene.control.ButtonType
import javafx.stage.Window
import java.util.Collections
import java.util.Date
import java.util.ResourceBundle
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.TimeUnit
import javax.mail.AuthenticationFailedException
import javax.mail.Flags
import javax.mail.Message
import javax.mail.Session
import javax.mail.UIDFolder
import org.apache.commons.lang.StringUtils

/**
 * Entry point of the mail module: holds the mail storage, the executors of the mail jobs and the
 * sync adapter of each account, and runs the mail actions (sync, load, flag, move, delete, send)
 * locally and through the adapters.
 */
object MailManager {

    @JvmField
    val instance: MailManager = this

    @JvmStatic
    fun getInstance(): MailManager = this

    /**
     * How much of a message [MailSyncAdapter.loadMessageParts] loads.
     */
    enum class LoadMailParts {
        ALL, ONLY_CONTENT
    }

    /**
     * Registry of the running syncs; true while any sync runs.
     */
    class SyncRegistry : SimpleBooleanProperty(false) {
        /**
         * Syncs register and unregister from executor threads and caller threads, so the set is
         * synchronized. A second add of the same object counts once, and removing an absent one
         * changes nothing.
         */
        private val running = Collections.synchronizedSet(HashSet<Any>())

        fun register(sync: Any) {
            running.add(sync)
            update()
        }

        fun unregister(sync: Any) {
            running.remove(sync)
            update()
        }

        private fun update() {
            // Emptiness is read on the calling thread and only the result goes to the FX thread,
            // where the property must be set because the view is bound to it.
            val busy = running.isNotEmpty()
            DialogUtils.runOnFxThread { set(busy) }
        }
    }

    /**
     * The accounts, labels and messages stored on this device.
     */
    @JvmField
    val mailStorage = MailRepository()

    @JvmStatic
    fun getMailStorage(): MailRepository = mailStorage

    /**
     * The storage of the mail accounts (the mail storage).
     */
    @JvmStatic
    fun getAccountsStore(): MailRepository = mailStorage

    /**
     * Runs the mail jobs one after the other, the ones with the higher priority first.
     */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    val executor: ExecutorService = PriorityTaskExecutor(TimeUnit.MILLISECONDS,
            PriorityBlockingQueue(11, PriorityComparator() as Comparator<Runnable>))

    /**
     * Runs the longer downloads (related messages, contents) beside the mail jobs.
     */
    @JvmStatic
    val executorService: ExecutorService = Executors.newCachedThreadPool()

    @JvmField
    val syncRegistry = SyncRegistry()

    /**
     * True while a connection is made in spite of a certificate problem.
     */
    @JvmStatic
    val busyProperty: BooleanProperty = SimpleBooleanProperty(false)

    private var resourceBundle: ResourceBundle? = null

    private var programSettings: LayoutContext? = null

    @JvmStatic
    fun setResourceBundle(bundle: ResourceBundle?) {
        resourceBundle = bundle
    }

    @JvmStatic
    fun setProgramSettings(settings: LayoutContext?) {
        programSettings = settings
    }

    @JvmStatic
    fun getProgramSettings(): LayoutContext? = programSettings

    private val syncAdapters = HashMap<Int, MailSyncAdapter>()

    @JvmStatic
    fun getMessageListeners() = mailStorage.messageListeners

    /**
     * Returns the sync adapter of the account, created on first use.
     */
    @JvmStatic
    fun getSyncAdapterFor(account: MailAccount): MailSyncAdapter {
        synchronized(syncAdapters) {
            // The lock makes two threads asking for the same account share one adapter. Adapters
            // are keyed by account pk and this object never removes an entry, so the first adapter
            // built for an account is kept.
            return syncAdapters.getOrPut(account.pk) {
                when (account.accountType) {
                    MailAccountType.GOOGLE -> GmailSyncAdapter(account, mailStorage)
                    MailAccountType.EXCHANGE -> ExchangeMailAdapter(account, mailStorage, resourceBundle)
                    MailAccountType.POP3 -> Pop3Sync(account, mailStorage, resourceBundle)
                    else -> IMAPSync(account, mailStorage, resourceBundle)
                }
            }
        }
    }

    private fun accountOf(message: MailMessage): MailAccount? = mailStorage.accountStore.getByPk(message.fkMailAccount)

    /**
     * Groups the messages by the primary key of their account.
     */
    @JvmStatic
    fun groupMessagesByAccount(messages: List<MailMessage>): MultiValueMap<Int, MailMessage> {
        val map = MultiValueMap<Int, MailMessage>()
        messages.forEach { map.add(it.fkMailAccount, it) }
        return map
    }

    /**
     * Syncs the mails of all accounts that are synced.
     *
     * @throws MailAuthException if a server refuses the login of an account
     */
    @JvmStatic
    fun syncMails(progressView: SyncMailsProgressView?, syncOptions: MailSyncOptions) {
        // The store's items are copied before filtering so a concurrent change of the store cannot
        // break the iteration; null items are dropped.
        val accounts = ArrayList(mailStorage.accountStore.items).filterNotNull().filter { it.isSync }
        for (account in accounts) {
            // With a sync label only the account owning it is synced; without one every synced
            // account is synced, one after the other.
            if (syncOptions.syncLabel != null && syncOptions.syncLabel!!.fkMailAccount != account.pk) {
                continue
            }
            progressView?.syncAccount(account)
            syncAccount(account, progressView, syncOptions)
        }
    }

    private fun syncAccount(account: MailAccount, progressView: SyncMailsProgressView?, syncOptions: MailSyncOptions) {
        val adapter = getSyncAdapterFor(account)
        // A fresh object per call keeps parallel syncs of the same account apart in the registry,
        // so each unregister removes only its own entry.
        val running = Any()
        syncRegistry.register(running)
        try {
            adapter.syncMails(progressView, syncOptions)
        } catch (e: AuthenticationFailedException) {
            // Only a refused login is wrapped, with the account name prefixed so the user sees
            // which account failed; other exceptions pass through. The finally block unregisters
            // the sync in every case.
            throw MailAuthException(account.name + ": " + e.localizedMessage, e)
        } finally {
            syncRegistry.unregister(running)
        }
    }

    @JvmStatic
    fun syncAllMails(syncOptions: MailSyncOptions) {
        syncMails(null, syncOptions)
    }

    /**
     * Syncs all folders of one account.
     */
    @JvmStatic
    fun syncAccountNow(account: MailAccount?) {
        account ?: return
        syncAccount(account, null, MailSyncOptions(false, false))
    }

    /**
     * Syncs the label if none of its messages is stored yet.
     */
    @JvmStatic
    fun syncIfNecessary(label: MailLabel?) {
        // Each label returned is checked on its own; each one with no stored messages starts its
        // own sync.
        for (actual in MailRepository.labelsFor(label)) {
            if (mailStorage.messages.getMessagesForLabel(actual).isNullOrEmpty()) {
                syncAllMails(MailSyncOptions(actual))
            }
        }
    }

    /**
     * Loads the label anew from the server.
     */
    @JvmStatic
    fun selectFolder(label: MailLabel) {
        // Queued on the executor so the caller is not blocked and the sync waits behind
        // higher-priority jobs.
        executor.submit { syncAllMails(MailSyncOptions(label)) }
    }

    /**
     * Watches the folder of the label on the server for changes.
     */
    @JvmStatic
    fun syncFolder(account: MailAccount, label: MailLabel, listener: FolderChangeListener) {
        getSyncAdapterFor(account).syncLabel(label, listener)
    }

    @JvmStatic
    fun syncFolderByName(account: MailAccount, labelName: String, listener: FolderChangeListener) {
        getSyncAdapterFor(account).syncLabel(labelName, listener)
    }

    /**
     * Returns the message with the mail id, from the storage or else from the server.
     */
    @JvmStatic
    fun loadMessage(account: MailAccount, mailId: String, label: MailLabel?): MailMessage {
        val stored = mailStorage.messages.findByMailId(account.pk, mailId)
        // A stored message without downloaded content is fetched anew from the server.
        if (stored != null && stored.isContentDownloaded) {
            return stored
        }
        // Without a label the message is looked up in INBOX.
        val loaded = getSyncAdapterFor(account).getMessage2(mailId, label?.name ?: "INBOX")
        mailStorage.saveMessage(account, loaded, label)
        return loaded
    }

    /**
     * Finds a message by its Message-ID, in the storage or else on the servers of the accounts.
     */
    @JvmStatic
    fun getMessageById(account: MailAccount?, messageId: String, label: MailLabel?): MailMessage? {
        val accounts = if (account != null) listOf(account) else ArrayList(mailStorage.accountStore.items).filterNotNull()
        for (a in accounts) {
            // Every account's storage is searched before any server is asked; the first hit, in
            // account order, wins.
            mailStorage.messages.findByMessageId(a.pk, messageId)?.let { return loadImapMessage(it) }
        }
        for (a in accounts) {
            // The first account whose server finds the message gets the copy saved under it.
            val found = getSyncAdapterFor(a).findMessage(messageId, label?.name ?: "INBOX")
            if (found != null) {
                mailStorage.saveMessage(a, found, label)
                return found
            }
        }
        return null
    }

    /**
     * Returns the message with its content, loading the content from the server if it is not stored yet.
     */
    @JvmStatic
    fun loadImapMessage(message: MailMessage): MailMessage {
        if (message.isContentDownloaded) {
            return message
        }
        downloadContent(message, false)
        return message
    }

    /**
     * Loads the content of the message from the server and stores it.
     */
    @JvmStatic
    fun downloadContent(message: MailMessage, raw: Boolean) {
        val account = accountOf(message) ?: return
        // The content is loaded from the message's first label; with none the adapter is asked for
        // INBOX.
        val label = mailStorage.labelMessages.getMessageLabels(message).firstOrNull()
        downloadMessage(account, message, raw, false, false, label)
    }

    /**
     * Downloads the message anew from the server (with attachments unless only the content is wanted) and stores it.
     */
    @JvmStatic
    fun downloadMessage(account: MailAccount, message: MailMessage, raw: Boolean, withAttachments: Boolean,
                        notify: Boolean, label: MailLabel?) {
        val parts = if (withAttachments) LoadMailParts.ALL else LoadMailParts.ONLY_CONTENT
        val loaded = getSyncAdapterFor(account).loadMessageParts(message, label?.name ?: "INBOX", parts, raw)
        // The adapter may return the passed object or a new one; a new one's content is copied
        // into the passed message, so the instance that the view and listeners hold is the one
        // that gets updated.
        if (loaded !== message) {
            message.takeContentFrom(loaded)
        }
        mailStorage.messages.save(message)
        MailAttachments.saveAttachments(message)
        if (notify) {
            message.fireChangedListener(MailMessage.ChangeType.FLAGS)
        }
    }

    /**
     * Messages of the thread, oldest first.
     */
    @JvmStatic
    fun getThreadMessages(thread: MailThread): ObservableList<MailMessage> {
        // Copied before filtering, so a concurrent change of the message list cannot break it.
        val messages = ArrayList<MailMessage>(mailStorage.messages.items).filterNotNull().filter {
            it.fkMailAccount == thread.fkMailAccount && it.threadId == thread.threadId
        }.sortedWith(MailDateComparator<MailMessage>())
        return ObservableListWrapper<MailMessage>(ArrayList(messages))
    }

    /**
     * Returns the stored messages related to the message and downloads more of them from the server in the
     * background while [loading] is true; [progress] receives the progress of the download.
     */
    @JvmStatic
    fun loadRelatedMessages(message: MailMessage, loading: BooleanProperty, progress: (Float) -> Unit,
                            newestFirst: Boolean): ObservableList<MailMessage> {
        val messages = MailMessageCache.findRelatedMessages(message, loading)
        // Lists of zero or one message need no sorting.
        if (newestFirst && messages.size > 1) {
            messages.sortWith(NewestFirstComparator<MailMessage>())
        }
        val progressListener = object : ProgressListener {
            override fun progress(progress: Float) {
                progress(progress)
            }
        }
        // The download runs on the cached pool, not the mail executor, so it does not hold up
        // queued mail jobs. The list is returned before it ends.
        executorService.submit(MailBodyDownloadAction(loading, message, progressListener, messages, newestFirst))
        return messages
    }

    /**
     * New messages arrived in a watched folder: they are parsed and stored.
     */
    @JvmStatic
    fun addLoadedMessages(account: MailAccount, messages: Array<Message>?, label: MailLabel) {
        messages ?: return
        // Only an IMAP adapter turns javax.mail messages into stored messages; other account types
        // ignore the call.
        val adapter = getSyncAdapterFor(account) as? IMAPSync ?: return
        val loaded = messages.map {
            adapter.toMailMessage(it, false, true, false, it.folder, null, true, (it.folder as? UIDFolder)?.getUID(it))
        }
        // Listeners are notified on the FX thread.
        Platform.runLater {
            mailStorage.messagesChangedNotifier.notifyListeners()
            mailStorage.messageListeners.notifyAll(loaded)
        }
    }

    /**
     * Messages were removed from a watched folder: their links to the label are deleted.
     */
    @JvmStatic
    fun updateImapLabels(account: MailAccount, messages: Array<Message>?, label: MailLabel, folder: IMAPFolder?) {
        messages ?: return
        val removedLinks = ArrayList<MailLabelToMessage>()
        val changed = ArrayList<MailMessage>()
        for (message in messages) {
            // Messages without a UID are skipped; a null folder skips all of them.
            val uid = folder?.getUID(message) ?: continue
            val stored = mailStorage.messages.findByLabelAndUid(label, uid) ?: continue
            mailStorage.labelMessages.findLabelToMessage(label.pk, stored.pk)?.let { removedLinks.add(it) }
            changed.add(stored)
        }
        // Links are deleted in one call, and the listeners fire afterwards so they see the new
        // labels.
        mailStorage.labelMessages.deleteLabelToMessages(removedLinks)
        changed.forEach { it.fireChangedListener(MailMessage.ChangeType.LABELS) }
        mailStorage.messagesChangedNotifier.notifyListeners()
    }

    /**
     * A message of a watched folder changed on the server: its flags (and labels) are stored anew.
     */
    @JvmStatic
    fun reloadImapMessage(account: MailAccount, message: Message, flags: Boolean, labels: Boolean, content: Boolean,
                          label: MailLabel) {
        val uid = (message.folder as? UIDFolder)?.getUID(message) ?: return
        val stored = mailStorage.messages.findByLabelAndUid(label, uid) ?: return
        var changed = false
        if (flags) {
            // changed becomes true only when the stored flags differed.
            changed = stored.setFlagsFrom(message.flags)
        }
        if (labels || content) {
            val adapter = getSyncAdapterFor(account) as? IMAPSync
            if (adapter != null) {
                adapter.toMailMessage(message, labels, true, content, message.folder, stored, true, uid)
                // Any label or content reload counts as a change. FLAGS is the change type fired
                // either way.
                changed = true
            }
        }
        if (changed) {
            mailStorage.messages.save(stored)
            stored.fireChangedListener(MailMessage.ChangeType.FLAGS)
        }
    }

    /**
     * Marks the messages as read or unread, here and then on the server.
     */
    @JvmStatic
    fun setMessagesSeen(messages: List<MailMessage>, read: Boolean) {
        // Each message is changed, saved and shown locally first; one upload job for all of them
        // is queued afterwards.
        for (message in messages) {
            message.seen = read
            // needsUpload marks the local change as not yet on the server.
            message.needsUpload = true
            mailStorage.synchronizedMessages.add(message)
            mailStorage.messages.save(message)
            message.fireChangedListener(MailMessage.ChangeType.FLAGS)
        }
        executor.submit(MailSyncUploadAction(messages, read))
    }

    /**
     * Uploads the flagged state of the message.
     */
    @JvmStatic
    fun updateMessage(message: MailMessage, flagged: Boolean) {
        val account = accountOf(message) ?: return
        getSyncAdapterFor(account).setStarred(message, flagged)
    }

    /**
     * Links the messages of the unified inbox to the inbox of their account.
     */
    @JvmStatic
    fun applyInboxLabel(messages: List<MailMessage>) {
        for (message in messages) {
            for (link in mailStorage.labelMessages.getLabelToMessages(message.pk)) {
                if (link.fkMailLabel == mailStorage.unifiedInbox.pk) {
                    // The account's INBOX label is created if missing. When it cannot be had, the
                    // link stays on the unified inbox.
                    val inbox = mailStorage.labels.getOrCreateLabel(message.fkMailAccount, "INBOX", false, true) ?: continue
                    link.fkMailLabel = inbox.pk
                    mailStorage.labelMessages.saveLabelToMessage(link)
                }
            }
        }
    }

    /**
     * Moves the messages into the folder with the key (else the name), here and then on the server.
     */
    @JvmStatic
    fun moveMessagesToFolder(messages: List<MailMessage>, labelName: String) {
        val messagesToSave = ArrayList<MailMessage>()
        val linksToSave = ArrayList<MailLabelToMessage>()
        val linker = MailLabelLinker(this, labelName)
        // The linker fills both lists; links are saved before the messages are added, and the
        // server job gets only the messages the linker collected.
        messages.forEach { linker(it, messagesToSave, linksToSave) }
        mailStorage.labelMessages.saveAll(linksToSave)
        mailStorage.messages.addAll(messagesToSave)
        executor.submit(MessageLabelsChangedLambda(messagesToSave))
    }

    /**
     * Archives the messages: they leave the inbox, here and then on the server.
     */
    @JvmStatic
    fun archive(messages: List<MailMessage?>) {
        val toArchive = messages.filterNotNull()
        for (message in toArchive) {
            val inboxLinks = mailStorage.labelMessages.getLabelToMessages(message.pk).filter {
                mailStorage.labels.findLabelById(it.fkMailLabel)?.isInboxFolder == true
            }
            mailStorage.labelMessages.deleteLabelToMessages(inboxLinks)
            message.fireChangedListener(MailMessage.ChangeType.LABELS)
        }
        executor.submit {
            for (message in toArchive) {
                accountOf(message)?.let { getSyncAdapterFor(it).setArchived(message, true) }
            }
        }
    }

    /**
     * Moves the messages into the trash folder of their account; where there is none they are deleted.
     */
    @JvmStatic
    fun moveToTrash(messages: List<MailMessage?>, programSettings: LayoutContext, window: Window?, onDone: Runnable) {
        val toTrash = messages.filterNotNull()
        val byAccount = groupMessagesByAccount(toTrash)
        for (accountPk in byAccount.keys()) {
            val accountMessages = byAccount.getList(accountPk) ?: continue
            // Accounts without a trash folder have their messages deleted at once, with no
            // confirmation. onDone runs once the work is queued, not when the server is done.
            if (mailStorage.labels.getSortedLabels(accountPk).any { it.isTrashFolder }) {
                moveMessagesToFolder(accountMessages, "\\Trash")
            } else {
                deleteNow(accountMessages)
            }
        }
        onDone.run()
    }

    /**
     * Deletes the messages, here and on the server, after the user confirmed it.
     */
    @JvmStatic
    fun deleteMessages(messages: List<MailMessage?>, programSettings: LayoutContext, window: Window?, onDone: Runnable) {
        val toDelete = messages.filterNotNull()
        // An empty list shows no dialog and does not run onDone.
        if (toDelete.isEmpty()) {
            return
        }
        val delete = ButtonType(programSettings.bundle.getString("delete"))
        val alert = Alert(Alert.AlertType.CONFIRMATION,
                toDelete.joinToString("\n") { StringUtils.defaultString(it.subject) }, ButtonType.CANCEL, delete)
        alert.initOwner(window)
        alert.headerText = programSettings.bundle.getString("delete")
        val result = alert.showAndWait()
        // Compared by identity with the delete button; Cancel or closing the dialog leaves the
        // messages untouched and skips onDone.
        if (result.isPresent && result.get() === delete) {
            deleteNow(toDelete)
            onDone.run()
        }
    }

    private fun deleteNow(messages: List<MailMessage>) {
        // The local deletion is visible at once; the server call, link removal and list removal
        // follow on the executor. Messages whose account is gone stay in the list, marked deleted.
        for (message in messages) {
            message.deleted = true
            message.needsUpload = true
            mailStorage.messages.save(message)
            message.fireChangedListener(MailMessage.ChangeType.DELETED)
        }
        executor.submit {
            for (message in messages) {
                val account = accountOf(message) ?: continue
                getSyncAdapterFor(account).setDeleted(message, true)
                mailStorage.labelMessages.deleteMessageLabels(message.pk)
                mailStorage.messages.items.remove(message)
            }
            // One notification after the whole batch, not one per message.
            mailStorage.messagesChangedNotifier.notifyListeners()
        }
    }

    /**
     * Renames the folder of the label, here and on the server.
     */
    @JvmStatic
    fun renameFolder(label: MailLabel, newName: String) {
        val account = mailStorage.accountStore.getByPk(label.fkMailAccount) ?: return
        executor.submit { getSyncAdapterFor(account).renameLabel(label, newName) }
    }

    /**
     * Creates a folder with the name in the account, here and on the server.
     */
    @JvmStatic
    fun queueAccountMessage(labelName: String, account: MailAccount) {
        val label = MailLabel(account.pk, labelName, labelName, MailLabel.LabelType.USER)
        // The label is stored locally before the server job is queued, so it shows at once.
        mailStorage.labels.addLabel(label)
        executor.submit { getSyncAdapterFor(account).saveLabel(label) }
    }

    /**
     * Sends the text as the answer to the message, from the message's account.
     */
    @JvmStatic
    fun sendQuickReply(message: MailMessage?, text: String) {
        message ?: return
        val account = accountOf(message) ?: return
        val reply = MailMessage()
        reply.fkMailAccount = account.pk
        reply.mailFrom = account.emailaddress
        // A blank Reply-To falls back to the sender.
        reply.mailTo = if (StringUtils.isBlank(message.mailReplyTo)) message.mailFrom else message.mailReplyTo
        val subject = StringUtils.defaultString(message.subject)
        // The prefix test ignores case, so replying to "RE: x" keeps "RE: x" instead of "Re: RE:
        // x".
        reply.subject = if (subject.startsWith("Re:", true)) subject else "Re: $subject"
        reply.mailInReplyTo = message.messageId
        // The original's References followed by its Message-ID, space-separated, with either left
        // out when null: "<a>" and "<b>" give "<a> <b>".
        reply.mailReferences = listOfNotNull(message.mailReferences, message.messageId).joinToString(" ")
        reply.mailDateAsDate = Date()
        reply.setBodyHtml(text)
        send(account, reply, message)
        // The original is marked answered only after send returns; if send throws, it stays
        // unanswered.
        message.answered = true
        mailStorage.messages.save(message)
        message.fireChangedListener(MailMessage.ChangeType.FLAGS)
    }

    /**
     * Sends the message from the account: Exchange through EWS (the adapter's send, which pairs with
     * [MailSyncAdapter.findParentMessage]), the other accounts over the account's SMTP server; an IMAP account
     * that saves sent mails then appends the message to its Sent folder.
     */
    @JvmStatic
    fun send(account: MailAccount, message: MailMessage, original: MailMessage?) {
        val adapter = getSyncAdapterFor(account)
        if (adapter is ExchangeMailAdapter) {
            adapter.findParentMessage(account, message, original, null)
        } else {
            // An account whose adapter is not an IMAPSync gets a new IMAPSync here, used only for
            // its SMTP connection and the Sent append.
            val sync = adapter as? IMAPSync ?: IMAPSync(account, mailStorage, resourceBundle)
            val transport = sync.reconnectSmtp()
            try {
                val mimeMessage = message.asJavaMailMessage(Session.getInstance(System.getProperties()))
                // Headers are filled in once here, before sending, so the same object that was
                // sent is the one appended to the Sent folder.
                mimeMessage.saveChanges()
                transport.sendMessage(mimeMessage, mimeMessage.allRecipients.orEmpty())
                if (account.accountType == MailAccountType.IMAP && account.isSaveSentMails) {
                    // The Sent copy is flagged seen so it does not show as unread. Nothing is
                    // appended when the account has no Sent folder.
                    mimeMessage.setFlag(Flags.Flag.SEEN, true)
                    mailStorage.labels.getSortedLabels(account.pk).firstOrNull { it.isSentFolder }
                            ?.let { sync.getIMAPStore().getFolder(sync.folderNameOf(it)).appendMessages(arrayOf(mimeMessage)) }
                }
            } finally {
                // The SMTP connection is closed even when sending or appending throws.
                transport.close()
            }
        }
    }
}
