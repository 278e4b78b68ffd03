/*
 * Keeps a local mail store matched to a Gmail account through the GMailApi helpers, and keeps the
 * account's send-as entries matched to alias rows in the database. syncMails first reconciles
 * labels. If the account has no stored history id, it runs a full thread download. Otherwise it
 * replays the history records since that id, applying added messages, deletions and label changes.
 * The stored history id is the cursor shared between runs: full sync sets it, and incremental sync
 * advances it only when no fetch failed with a status other than 404.
 */
package com.prilelia.desktop.network.gmail

import app.content.UiUtils
import com.prilelia.common.formatting.ListSyncCallback
import com.prilelia.common.formatting.ListSyncer
import com.prilelia.common.http.HttpStatusException
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailAlias
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.model.db.mails.MailThread
import com.prilelia.desktop.model.json.GMailSendAs
import com.prilelia.desktop.model.json.GMailThreads
import com.prilelia.desktop.model.json.GMailUserMessage
import com.prilelia.desktop.network.mail.GMailLabelSyncHandler
import com.prilelia.desktop.network.mail.MailRepository
import com.prilelia.desktop.network.mail.MailSyncAdapter
import com.prilelia.desktop.network.mail.MailSyncOptions
import com.prilelia.desktop.network.mail.ProgressListener
import com.prilelia.desktop.network.mail.MailManager.LoadMailParts
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.view.mails.FolderChangeListener
import com.prilelia.desktop.view.mails.SyncMailsProgressView

import java.io.IOException
import java.io.OutputStream
import java.util.logging.Logger

import javafx.beans.property.BooleanProperty
import javafx.collections.ObservableList

import org.apache.commons.lang.StringUtils
import org.apache.http.client.utils.URIBuilder

/**
 * Works on one account and the repository that owns its labels, messages, threads, aliases and
 * account record; every lookup and removal is filtered by mailAccount.pk.
 */
class GmailSyncAdapter(
    val mailAccount: MailAccount,
    private val mailStorage: MailRepository
) : ListSyncCallback<GMailSendAs.SendAs, MailAlias>, MailSyncAdapter {
    override fun setStarred(message: MailMessage, starred: Boolean) {
        TODO("not implemented")
    }

    override fun setArchived(message: MailMessage, archived: Boolean) {
        TODO("not implemented")
    }

    override fun getMessages2(
        text: String,
        label: MailLabel,
        runnable: Runnable?
    ): ObservableList<MailMessage> {
        TODO("not implemented")
    }

    override fun removeLabel(mailMessage: MailMessage, folderLabel: MailLabel) {
        TODO("not implemented")
    }

    override fun exportMessage(mailMessage: MailMessage, outputStream: OutputStream) {
        TODO("not implemented")
    }

    override fun deleteLabel(label: MailLabel) {
        TODO("not implemented")
    }

    override fun getLabel(labelName: String): MailLabel {
        TODO("not implemented")
    }

    override fun renameLabel(label: MailLabel, newName: String) {
        TODO("not implemented")
    }

    override fun findParentMessage(
        mailAccount: MailAccount,
        mailMessage: MailMessage,
        message: MailMessage?,
        thread: MailThread?
    ): MailMessage? {
        TODO("not implemented")
    }

    override fun setRead(
        messages: List<MailMessage>,
        b: Boolean
    ) {
        TODO("not implemented")
    }

    override fun saveMessages(messages: List<MailMessage>) {
        TODO("not implemented")
    }

    override fun addLabel(msg: MailMessage, label: MailLabel?) {
        TODO("not implemented")
    }

    override fun setRead(message: MailMessage, read: Boolean) {
        TODO("not implemented")
    }

    override fun saveLabel(mailLabel: MailLabel) {
        TODO("not implemented")
    }

    override fun loadMessageParts(
        mailMessage: MailMessage,
        folder: String,
        loadEmailParts: LoadMailParts,
        b: Boolean
    ): MailMessage {
        TODO("not implemented")
    }

    override fun setDeleted(message: MailMessage, deleted: Boolean) {
        TODO("not implemented")
    }

    override fun close() {
        TODO("not implemented")
    }

    override fun downloadAttachment(
        mailMessage: MailMessage,
        index: Int,
        onDone: ((MailMessage) -> Unit)?,
        continueDownloadOfRelatedMessages: BooleanProperty,
        relatedEmailsProgress: ProgressListener
    ) {
        TODO("not implemented")
    }

    override fun syncLabel(
        folder: MailLabel,
        watcherInterface: FolderChangeListener
    ) {
    }

    override fun syncLabel(folderName: String, watcherInterface: FolderChangeListener) {
    }

    /**
     * Synchronized on the adapter instance, so two syncs through the same adapter run one after
     * the other. fullSync uses the same reentrant monitor, so calling it from here does not block.
     */
    @Synchronized
    override fun syncMails(view: SyncMailsProgressView?, syncParams: MailSyncOptions) {
        val token = getAccessToken(mailAccount)
        val labels = GMailApi.fetchLabels(getAccessToken(mailAccount))
        // Labels are reconciled before any message is handled, so that getLabelsByIds below can
        // resolve the label ids that arrive with fetched messages and history records.
        ListSyncer.syncLists(
            labels.labels,
            mailStorage.labels.getSortedLabels(mailAccount.pk),
            GMailLabelSyncHandler(mailAccount, mailStorage.labels)
        )
        var history = mailAccount.historyId

        // A null history id means no cursor has been stored yet. Full sync downloads everything
        // and sets the id, so later calls take the incremental path below.
        if (history == null) {
            fullSync(view, syncParams)
            return
        }

        // downloadedIds stops a message from being fetched twice when several messagesAdded
        // entries in this listing name it. fetchFailed decides whether the cursor may advance at
        // the end.
        val downloadedIds = ArrayList<String>()
        var fetchFailed = false

        // Only this single history response is processed, with 500 passed as its third argument.
        // Its historyId is what the cursor moves to.
        val historyList = GMailApi.listHistory(token, history, 500)

        for (historyPart in historyList.history) {
            for (historyMessage in historyPart.messages ?: emptyList()) {
                // plain message entries are not processed
            }

            for (historyMessage in historyPart?.messagesAdded ?: emptyList()) {
                if (historyMessage.message != null) {
                    val messageId = historyMessage.message!!.id!!
                    if (!downloadedIds.contains(messageId)) {
                        try {
                            // Entries carrying the DRAFT label id go through fetchDraft and all
                            // others through fetchMessage. A null labelIds list counts as not a
                            // draft.
                            val message = if (historyMessage.message!!.labelIds?.contains("DRAFT") == true) {
                                GMailApi.fetchDraft(token, messageId)
                            } else {
                                GMailApi.fetchMessage(token, messageId)
                            }
                            // A response without an id is neither saved, recorded as downloaded,
                            // nor counted as a failure.
                            if (message.id != null) {
                                Logger.getGlobal().info("Downloaded: ${message.snippet}")
                                view?.addMessage(message.snippet)
                                val mailMessage = message.asMailMessage(mailAccount)
                                mailStorage.saveMessage(mailAccount, mailMessage)

                                // Labels come from the ids on the fetched message, not on the
                                // history entry. When labelIds is null, syncLabels is not called
                                // for this message.
                                message.labelIds?.let { labelIds ->
                                    mailStorage.labelMessages.syncLabels(
                                        mailMessage,
                                        mailStorage.labels.getLabelsByIds(
                                            labelIds,
                                            mailAccount.pk
                                        ),
                                        null
                                    )
                                }
                                downloadedIds.add(message.id!!)

                                // Download thread if needed
                                if (message.threadId != null) {
                                    // The thread is fetched only when no stored thread of this
                                    // account has this id. An existing thread is not refreshed
                                    // here.
                                    var threadId = message.threadId!!
                                    if (mailStorage.threads.items.filter { it.fkMailAccount == mailAccount.pk && it.threadId == threadId }
                                            .firstOrNull() == null) {
                                        val thread = GMailApi.fetchThread(token, threadId)
                                        mailStorage.threads.items.add(thread.asMailThread(mailAccount))
                                    }

                                }
                            }
                        } catch (ex: IOException) {
                            ex.printStackTrace()
                            // A 404 is tolerated as a message that no longer exists. Any other
                            // IOException marks the run as failed; a non-HTTP exception casts to
                            // null, which is not 404. The history id then stays put, and the same
                            // range is replayed on the next call.
                            if ((ex as? HttpStatusException)?.statusCode != 404) fetchFailed = true
                        }
                    }
                }
            }

            for (historyMessage in historyPart?.messagesDeleted ?: emptyList()) {
                // Removes stored messages of this account whose message id equals the deleted
                // entry's id. Nothing is fetched for deletions.
                mailStorage.messages.items.removeIf { message: MailMessage ->
                    message.fkMailAccount == mailAccount.pk && message.messageId == historyMessage.message?.id
                }
            }


            for (historyMessage in historyPart?.labelsAdded ?: emptyList()) {
                // Label additions for messages not stored locally are skipped rather than
                // downloaded.
                val message = mailStorage.messages.findByMessageId(
                    mailAccount.pk,
                    historyMessage.message?.id
                ) ?: continue

                // The full new label set is passed to syncLabels: the added labels followed by the
                // current ones. For example, current {INBOX} plus added {STARRED} gives [STARRED,
                // INBOX]. An added label that is already attached appears twice in the list.
                // labelIds!! throws if the entry carries no ids.
                mailStorage.labelMessages.syncLabels(
                    message,
                    ArrayList<MailLabel>().also {
                        it.addAll(mailStorage.labels.getLabelsByIds(historyMessage.labelIds!!, mailAccount.pk))
                        it.addAll(mailStorage.labelMessages.getMessageLabels(message))
                    },
                    null
                )
            }


            for (historyMessage in historyPart?.labelsRemoved ?: emptyList()) {
                val message = mailStorage.messages.findByMessageId(
                    mailAccount.pk,
                    historyMessage.message?.id
                ) ?: continue

                // Starts from the current labels and subtracts the removed ones; for example,
                // {INBOX, UNREAD} minus {UNREAD} gives {INBOX}. removeAll relies on MailLabel
                // equality between the objects returned by getLabelsByIds and those from
                // getMessageLabels.
                mailStorage.labelMessages.syncLabels(
                    message,
                    ArrayList<MailLabel>().also {
                        it.addAll(mailStorage.labelMessages.getMessageLabels(message))
                        it.removeAll(mailStorage.labels.getLabelsByIds(historyMessage.labelIds!!, mailAccount.pk))
                    },
                    null
                )
            }
        }

        if (!fetchFailed) {
            mailAccount.historyId = historyList.historyId
        }

        // The account is saved on every incremental run, even when the cursor did not move.
        mailStorage.accountStore.save(mailAccount)

    }

    /**
     * Always fetches from the network, bypassing the stored copy and ignoring folder. It saves the
     * result before returning it.
     */
    override fun findMessage(mailId: String, folder: String): MailMessage? {
        return fetchMessage(mailAccount, mailId).asMailMessage(mailAccount).also { mailMessage ->
            mailStorage.saveMessage(mailAccount, mailMessage)
        }
    }

    /**
     * Delegates to the cache-first loadMessage; folder is not used.
     */
    override fun getMessage2(messageId: String, folder: String): MailMessage {
        return loadMessage(messageId)
    }

    /**
     * Syncs send-as aliases first. It then pages through every thread, 30 per request, asking only
     * for ids, snippet, historyId and message ids. Each thread is then fetched in full to get its
     * messages.
     */
    @Synchronized
    private fun fullSync(view: SyncMailsProgressView?, syncParams: MailSyncOptions) {
        syncSendAs()

        val token = getAccessToken(mailAccount)
        // Download all threads
        val baseUrl =
            URIBuilder("https://www.googleapis.com/gmail/v1/users/me/threads")
                .addParameter("maxResults", "30")
                .addParameter(
                    "fields",
                    "threads(id,snippet,historyId,messages(id)),nextPageToken"
                )


        // fetchAllPages follows nextPageToken and combines the pages with GMailThreadsMerger. The
        // last lambda reports the size estimate, 0 when it is absent. A null merged result or null
        // threads list throws here, before any stored thread is removed.
        val allThreads = GMailApi.fetchAllPages(
            token,
            baseUrl,
            30,
            GMailThreads::class.java,
            { it?.nextPageToken },
            GMailThreadsMerger,
            { it?.resultSizeEstimate ?: 0 }
        )!!.threads!!

        view?.addMessage("Full sync")
        // All stored threads of this account are dropped and rebuilt from the listing, so threads
        // gone remotely disappear locally. Stored messages are not cleared.
        mailStorage.threads.items.removeIf { message: MailThread? -> message!!.fkMailAccount == mailAccount.pk }
        for (thread in allThreads) {
            if (thread.id != null) {
                val fullThread = GMailApi.fetchThread(token, thread.id!!)
                view?.addMessage(fullThread.snippet)

                if (fullThread.messages != null) {
                    // Save all emails
                    for (message in fullThread.messages!!) {
                        val mailMessage = message.asMailMessage(mailAccount)
                        // This path saves through the Database singleton, whereas the incremental
                        // path uses mailStorage.saveMessage. message.labelIds!! throws for a
                        // message returned without label ids.
                        Database.getInstance().save(mailMessage)

                        mailStorage.labelMessages.syncLabels(
                            mailMessage,
                            mailStorage.labels.getLabelsByIds(message.labelIds!!, mailAccount.pk),
                            null
                        )

                    }
                }
                val mailThread = fullThread.asMailThread(mailAccount)
                mailStorage.threads.items.add(mailThread)
            }
        }

        // The first listed thread's historyId becomes the cursor. With zero threads no cursor is
        // stored, so the next syncMails runs a full sync again.
        if (allThreads.size > 0) {
            mailAccount.historyId = allThreads[0].historyId
            mailStorage.accountStore.save(mailAccount)
        }
    }

    /**
     * Uses the stored thread when it has message ids; otherwise it fetches the thread and saves
     * it. Each space-separated id is then resolved through loadMessage. Threads are looked up in
     * the mailStorage parameter, while loadMessage reads the adapter's own repository. An
     * IOException on one message is printed and that message is left out, so the result can be
     * shorter than the id list.
     */
    fun loadThreadMessages(
        mailAccount: MailAccount,
        threadId: String,
        mailStorage: MailRepository
    ): List<MailMessage> {
        val ret = ArrayList<MailMessage>()

        val filteredThread =
            mailStorage.threads.items.filter { d -> d.fkMailAccount == mailAccount.pk && d.threadId == threadId }
        var thread = filteredThread.firstOrNull()

        if (thread?.messageIds == null) {
            val token = getAccessToken(mailAccount)
            thread = GMailApi.fetchThread(token, threadId).asMailThread(mailAccount)
            mailStorage.threads.save(thread)
        }

        // For example, "a b" splits to ["a", "b"], while an empty string splits to [""], which is
        // still passed to loadMessage.
        val messageIds = thread?.messageIds?.split(" ") ?: emptyList()
        for (messageId in messageIds) {
            try {
                ret.add(loadMessage(messageId))
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
        }
        return ret
    }

    /**
     * Returns the stored copy when one exists for this account. Otherwise it fetches the message,
     * saves it and returns it, so repeat calls stay local.
     */
    private fun loadMessage(msgId: String): MailMessage {
        // Try from cache
        val msg = mailStorage.messages.findByMessageId(
            mailAccount.pk,
            msgId
        )
        if (msg != null) {
            return msg
        }

        val message = fetchMessage(mailAccount, msgId)
        val mailMessage = message.asMailMessage(mailAccount)
        mailStorage.saveMessage(mailAccount, mailMessage)
        return mailMessage
    }

    /**
     * Each call obtains a token through getAccessToken, which runs the OAuth2 authentication step
     * first.
     */
    private fun fetchMessage(mailAccount: MailAccount, messageId: String): GMailUserMessage {
        return GMailApi.fetchMessage(getAccessToken(mailAccount), messageId)
    }

    /**
     * ListSyncer pairs the remote send-as entries with this account's alias rows using matches,
     * then calls onAdded, onUpdated or onRemoved on this adapter. senderAddresses is rebuilt
     * afterwards, so it reflects the rows those callbacks saved or deleted.
     */
    fun syncSendAs() {
        val remote = GMailApi.fetchSendAs(getAccessToken(mailAccount))
        val inDb = Database.getInstance().selectWhereArgs(MailAlias::class.java, "fkMailAccount=?", mailAccount.pk)

        ListSyncer.syncLists(
            remote.sendAs,
            inDb,
            this
        )

        mailStorage.senderAddresses.rebuild()
    }

    companion object {
        /**
         * Calls authenticateOAuth2 with false before reading the token, so every caller passes
         * through that step.
         */
        fun getAccessToken(account: MailAccount): String {
            account.authenticateOAuth2(UiUtils<Any>(), false)

            return account.getOauth2accesstoken(UiUtils<Any>())
        }

        /**
         * Overwrites every mapped field, including the ones the remote leaves null. A missing
         * smtpMsa gives null host and credentials and a port of -1. The row is saved at once, so
         * each alias is persisted individually.
         */
        private fun copySendAsToAlias(received: GMailSendAs.SendAs, inDb: MailAlias) {
            inDb.sendAsEmail = received.sendAsEmail
            inDb.displayName = received.displayName
            inDb.replyToAddress = received.replyToAddress
            inDb.signature = received.signature
            inDb.isDefault = received.isDefault
            inDb.isPrimary = received.isPrimary
            inDb.treatAsAlias = received.treatAsAlias
            inDb.smtpMsa_host = received.smtpMsa?.host
            inDb.smtpMsa_port = received.smtpMsa?.port ?: -1
            inDb.smtpMsa_username = received.smtpMsa?.username
            inDb.smtpMsa_password = received.smtpMsa?.password
            inDb.smtpMsa_securityMode = received.smtpMsa?.securityMode
            inDb.verificationStatus = received.verificationStatus

            Database.getInstance().save(inDb)
        }
    }

    fun uploadMessage(message: MailMessage) {
        val token = mailAccount.getOauth2accesstoken(UiUtils<Any>())

        GMailApi.deleteMessage(
            message,
            token
        )
    }

    /**
     * The account key is set before copying, because copySendAsToAlias saves the new row
     * immediately.
     */
    override fun onAdded(received: GMailSendAs.SendAs) {
        val inDb = MailAlias()
        inDb.fkMailAccount = mailAccount.pk

        copySendAsToAlias(
            received,
            inDb
        )
    }

    override fun onUpdated(received: GMailSendAs.SendAs, inDb: MailAlias) {
        copySendAsToAlias(received, inDb)
    }

    /**
     * Runs for rows that no remote entry matched, deleting them from the database.
     */
    override fun onRemoved(inDb: MailAlias) {
        Database.getInstance().deleteEntity(inDb)
    }

    /**
     * Entries pair up by send-as email alone; StringUtils.equals also treats two null emails as
     * equal. For example, a renamed display name on the same email leads to onUpdated, not
     * onRemoved plus onAdded.
     */
    override fun matches(received: GMailSendAs.SendAs, inDb: MailAlias): Boolean {
        return StringUtils.equals(received.sendAsEmail, inDb.sendAsEmail)
    }
}
