/*
 * Connects one mail account to an Exchange server through EWS and carries out the mail sync
 * adapter operations against it, keeping local storage in step. Construction starts a background
 * thread that runs the inbox push task. A sync run goes in a fixed order: pending local changes
 * are uploaded, the folder tree is reloaded when no single label is named, and then the label sync
 * task runs. Local state is reached both through the injected repository and through MailManager's
 * shared storage. The sync, upload and folder-load methods are synchronized on the adapter, so a
 * sync cannot interleave with an upload on the same instance.
 */
package com.prilelia.desktop.network.exchange

import com.prilelia.common.exchange.ExchangeConnection
import com.prilelia.common.exchange.ExchangeConnection2
import com.prilelia.desktop.controller.AppUtils
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailLabelToMessage
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.model.db.mails.MailMessage.ChangeType
import com.prilelia.desktop.model.db.mails.MailMessage.Type
import com.prilelia.desktop.model.db.mails.MailThread
import com.prilelia.desktop.network.mail.MailAttachments
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.network.mail.MailManager.LoadMailParts
import com.prilelia.desktop.network.mail.MailRepository
import com.prilelia.desktop.network.mail.MailSyncAdapter
import com.prilelia.desktop.network.mail.MailSyncOptions
import com.prilelia.desktop.network.mail.ProgressListener
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.view.mails.FolderChangeListener
import com.prilelia.desktop.view.mails.SyncMailsProgressView
import com.sun.javafx.collections.ObservableListWrapper
import java.io.OutputStream
import java.util.ArrayList
import java.util.ResourceBundle
import java.util.logging.Logger
import javafx.application.Platform
import javafx.beans.property.BooleanProperty
import javafx.collections.ObservableList
import javax.mail.internet.InternetAddress
import microsoft.exchange.webservices.data.core.ExchangeService
import microsoft.exchange.webservices.data.core.PropertySet
import microsoft.exchange.webservices.data.core.enumeration.misc.error.ServiceError
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet
import microsoft.exchange.webservices.data.core.enumeration.property.BodyType
import microsoft.exchange.webservices.data.core.enumeration.property.MapiPropertyType
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName
import microsoft.exchange.webservices.data.core.enumeration.search.LogicalOperator
import microsoft.exchange.webservices.data.core.enumeration.service.ConflictResolutionMode
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException
import microsoft.exchange.webservices.data.core.service.folder.Folder
import microsoft.exchange.webservices.data.core.service.item.EmailMessage
import microsoft.exchange.webservices.data.core.service.item.MeetingCancellation
import microsoft.exchange.webservices.data.core.service.schema.AppointmentSchema
import microsoft.exchange.webservices.data.core.service.schema.EmailMessageSchema
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema
import microsoft.exchange.webservices.data.property.complex.EmailAddress
import microsoft.exchange.webservices.data.property.complex.EmailAddressCollection
import microsoft.exchange.webservices.data.property.complex.FolderId
import microsoft.exchange.webservices.data.property.complex.ItemId
import microsoft.exchange.webservices.data.property.complex.MessageBody
import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition
import microsoft.exchange.webservices.data.search.FolderView
import microsoft.exchange.webservices.data.search.ItemView
import microsoft.exchange.webservices.data.search.filter.SearchFilter
import org.apache.commons.lang.StringUtils
import app.content.UiUtils

/**
 * Mail sync adapter for Exchange accounts, based on EWS.
 */
class ExchangeMailAdapter(val mailAccount: MailAccount, private val mailStorage: MailRepository,
    val resourceBundle: ResourceBundle?): ExchangeConnection, MailSyncAdapter {

    /**
     * Built from the account's username, password and imapHost, which serves as the server host
     * here. Every EWS request in this class goes through this object, and the password, userName
     * and exchangeService properties simply delegate to it.
     */
    val connection = ExchangeConnection2(mailAccount.username, mailAccount.getPassword(UiUtils<Any>()), mailAccount.imapHost, mailAccount, UiUtils<Any>())

    /**
     * prefetchContents reads this and matches it against stored labels by its label string. While
     * it is null, no label matches and nothing is prefetched.
     */
    var currentLabel: MailLabel? = null

    /**
     * Folder class for mail folders. Child folders of any other class are dropped when the tree is
     * walked, and folders created in uploadChanges are given this class.
     */
    val itemClass = "IPF.Note"

    /**
     * Runs after connection and itemClass are initialized, because they are declared above it. The
     * thread is not joined, so the constructor returns at once and any failure of the push task
     * shows up only on that thread.
     */
    init {
        Thread {
            initPushSync()
        }.start()
    }

    override val password: String? get() {
        return connection.password
    }

    override val userName: String? get() {
        return connection.userName
    }

    /**
     * Turns a stored label string back into an EWS FolderId. Every folder-based lookup below goes
     * through it.
     */
    fun toFolderId(idurl: String) = ExchangeConnection2.toFolderId(idurl)

    override val exchangeService get() = connection.exchangeService

    override fun isSameConnection(exchangeCalendarSyncManager: ExchangeConnection): Boolean {
        return connection.isSameConnection(exchangeCalendarSyncManager)
    }

    /**
     * The task receives the live ExchangeService and its result is handed back unchanged. The sync
     * tasks in this package are passed in here as functions of the service.
     */
    fun <T> runOnService(run: (ExchangeService)->T): T {
        return connection.runWithService(run)
    }

    /**
     * Called only from the thread started in init.
     */
    fun initPushSync() {
        Logger.getGlobal().info("Exchange init push sync ${mailAccount.name}")
        runOnService(InboxLabelSync(this))
    }

    /**
     * With no syncLabel, the folder tree is reloaded first so the label sync that follows sees
     * current folders. With a label set, that reload is skipped.
     */
    private fun fullSync(view: SyncMailsProgressView?, syncParams: MailSyncOptions) {
        Logger.getGlobal().info("Exchange full sync ${mailAccount.name}")
        if (syncParams.syncLabel == null) {
            // full update
            loadFolders()
        }
        syncEmails(syncParams, view)
    }

    @Synchronized
    private fun syncEmails(syncParams: MailSyncOptions, view: SyncMailsProgressView?) {
        Logger.getGlobal().info("Exchange sync emails ${mailAccount.name}")

        val function = ParallelLabelSync(syncParams, this, view)

        // Goes through runUncached, not through runWithService as the other tasks do.
        connection.runUncached(function)
    }

    /**
     * Looks the message up by account pk and EWS unique id. A new message is converted, saved and
     * linked to the given label. A known one is refilled in place from the server copy and saved
     * again. The mail type is set on the returned object after both save calls.
     */
    fun importMessage(message: EmailMessage, label: MailLabel): MailMessage {
        val existing = MailManager.getMailStorage().messages.findByMailId(mailAccount.pk, message.id.uniqueId)
        val imported =
                if (existing == null) {
                    // create
                    val newMessage = MailConverter.toMailMessage(message, mailAccount, false)
                    MailManager.getMailStorage().messages.save(newMessage)

                    // attachments
                    newMessage._attachments?.forEach {
                        // The message is saved first so that its pk exists before each attachment
                        // is given that key and stored.
                        it.fkMailMessage = newMessage.pk
                        Database.getInstance().save(it)
                    }

                    // Label
                    MailManager.getMailStorage().labelMessages.syncLabels(newMessage, listOf(label), null)

                    newMessage
                } else {
                    MailConverter.fillMailMessage(message, mailAccount, existing, false)
                    MailManager.getMailStorage().messages.save(existing)
                    existing
                }

        imported.mailType = if (message is MeetingCancellation) Type.MEETING_CANCELLATION else Type.MAIL

        return imported
    }

    @Synchronized
    private fun loadFolders() {
        runOnService(FolderSyncTask(this))
    }

    /**
     * Adds one label per folder and then recurses into mail-class children, building a
     * slash-separated path. For example, a root folder "Inbox" gives "Inbox", its child "Projects"
     * gives "Inbox/Projects", and a grandchild "Old" gives "Inbox/Projects/Old".
     */
    private fun addFolderLabels(folder: Folder, inboxId: String?, list: ArrayList<MailLabel>, service: ExchangeService, parentName: String?,
            draftsId: String?, junkId: String?, sentId: String?, trashId: String?) {
        var prefix = parentName ?: ""

        if (prefix.isNotEmpty()) {
            prefix += '/'
        }

        val label = MailLabel()
        label.name = prefix + folder.displayName
        // The label string is the folder's EWS unique id, which toFolderId later turns back into a
        // folder.
        label.label = folder.id.uniqueId

        label.setMessagesTotal(folder.totalCount)
        label.setMessagesUnread(folder.unreadCount)
        label.isInbox = folder.id.uniqueId == inboxId

        // Special folders are recognised by comparing ids. If two of the ids were equal, the later
        // check would decide the attributes.
        if (folder.id.uniqueId == draftsId) {
            label.attributes = "\\Drafts"
        }
        if (folder.id.uniqueId == junkId) {
            label.attributes = "\\Junk"
        }
        if (folder.id.uniqueId == sentId) {
            label.attributes = "\\Sent"
        }
        if (folder.id.uniqueId == trashId) {
            label.attributes = "\\Trash"
        }

        list.add(label)

        // The server is queried only when the folder reports children, which saves a request for
        // every leaf. Non-mail child folders are filtered out together with everything beneath
        // them.
        if (folder.childFolderCount > 0) {
            service.findFolders(folder.id, FolderView(Int.MAX_VALUE)).folders.filter { it.folderClass == itemClass}.forEach {
                addFolderLabels(it, inboxId, list, service, label.name, draftsId, junkId, sentId, trashId)
            }
        }
    }

    /**
     * Upload comes first, so local moves and deletions reach the server before the sync reads
     * server state back into storage.
     */
    override fun syncMails(view: SyncMailsProgressView?, syncParams: MailSyncOptions) {
        uploadChanges()
        fullSync(view, syncParams)
    }

    @Synchronized
    fun uploadChanges() {
        Logger.getGlobal().info("Uploading changes Exchange email ${mailAccount.name}")

        // Handles every message of the account that is marked for upload. Each message is
        // finished, and its flags cleared, before the next one starts.
        val emails = MailManager.getMailStorage().messages.getNeedsUpload(mailAccount)

        for (message in emails) {
            Logger.getGlobal().info("Uploading Exchange email ${message.mailId}")

            // Deleted messages are removed on the server and skipped. Their label links and
            // needsUpload flag are not touched in this loop.
            if (message.deleted) {
                deleteMessage(message)
                continue
            }

            // Splits the message's pending label links into added and removed ones. Links that are
            // not pending are ignored.
            val removeLabels = ArrayList<MailLabelToMessage>()
            val addLabels = ArrayList<MailLabelToMessage>()
            mailStorage.labelMessages.getLabelToMessages(message.pk).forEach {
                if (it.needsUpload) {
                    if (!it.deleted) {
                        addLabels.add(it)
                    } else {
                        removeLabels.add(it)
                    }
                }
            }

            var targetLabel: MailLabel? = null

            // Only the first added link becomes the target. If two labels were added, the message
            // moves to the first one, and the second link is then deleted by the cleanup further
            // down.
            if (addLabels.size > 0) {
                // define new target label
                targetLabel = MailManager.getMailStorage().labels.findLabelById(addLabels.first().fkMailLabel)

                // need to move the message
                if (targetLabel != null) {
                    // A blank label string means the folder does not yet exist on the server. It
                    // is created under the message root, and its new id is stored and saved so
                    // that later uploads reuse it.
                    if (targetLabel.label.isBlank()) {
                        // this is a new label, needs creation
                        val folder = Folder(connection.exchangeService)
                        folder.displayName = targetLabel.name
                        folder.setFolderClass(itemClass)
                        connection.exchangeService.createFolder(folder, FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.MsgFolderRoot))
                        targetLabel.label = folder.id.uniqueId
                        MailManager.getMailStorage().labels.addLabel(targetLabel)
                    }

                    // find id
                    val msg = EmailMessage.bind(connection.exchangeService, ItemId.getItemIdFromString(
                            message.mailId))
                    // The stored mailId is replaced with the id of the moved item, because every
                    // later bind of this message uses mailId.
                    message.mailId = msg.move(toFolderId(targetLabel.label)).id.uniqueId
                }
            } else if(removeLabels.size > 0) {
                // this means this email is not supposed to be in this folder anymore
                deleteMessage(message)
            }

            // The pending flags are cleared only after the server calls succeed. If a call throws,
            // the exception leaves the loop and the links stay marked, so the next upload tries
            // them again.
            removeLabels.forEach {
                it.needsUpload = false
                mailStorage.labelMessages.saveLabelToMessage(it)
            }

            addLabels.forEach {
                it.needsUpload = false
                mailStorage.labelMessages.saveLabelToMessage(it)
            }

            // now remove all other labels when a target label was given.
            if (targetLabel != null) {
                // Every link other than the target is deleted, and each affected label's counters
                // are decremented. For example, moving an unread message out of Inbox with 10
                // total and 3 unread leaves Inbox at 9 and 2.
                MailManager.getMailStorage().labelMessages.getLabelToMessages(message.pk).filter { it.fkMailLabel != targetLabel.pk}.apply {
                    MailManager.getMailStorage().labelMessages.deleteLabelToMessages(this)
                    forEach {
                        val label = MailManager.getMailStorage().labels.findLabelById(it.fkMailLabel)
                        if (label != null) {
                            label.setMessagesTotal(label.messagesTotal - 1)
                            if (!message.seen) {
                                label.setMessagesUnread(label.messagesUnread - 1)
                            }
                            MailManager.getMailStorage().labels.addLabel(label)
                        }
                    }
                }
            }

            // The message is saved with its flag cleared, and listeners are then told that its
            // upload state changed.
            message.needsUpload = false
            MailManager.getMailStorage().messages.save(message)

            message.fireChangedListener(ChangeType.NEEDSUPLOAD)
        }

        Logger.getGlobal().info("Uploading changes Exchange email finished ${mailAccount.name}")
    }

    /**
     * Soft-deletes the server item. An item-not-found response, or the exception text for an
     * invalid id, is treated as already gone, and any other error is rethrown. The message leaves
     * the in-memory items list only when no error is rethrown.
     */
    private fun deleteMessage(message: MailMessage) {
        try {
            val msg = EmailMessage.bind(connection.exchangeService, ItemId.getItemIdFromString(
                    message.mailId))
            msg.delete(DeleteMode.SoftDelete)
        } catch (e: ServiceResponseException) {
            if (e.errorCode != ServiceError.ErrorItemNotFound) {
                throw e
            }
        } catch (e: Exception) {
            if (!StringUtils.equals("Argument uniqueId not valid", e.message)) {
                throw e
            }
        }
        MailManager.getMailStorage().messages.items.remove(message)
    }

    override fun findMessage(mailId: String, folder: String): MailMessage? {
        return null;
    }

    /**
     * Runs a query-string search in the folder for the internet message id and takes at most one
     * hit. When nothing matches, an empty MailMessage is returned instead of null.
     */
    override fun getMessage2(messageId: String, folder: String): MailMessage {
        val results = connection.exchangeService.findItems(toFolderId(folder),
                "internetMessageId:" + messageId, ItemView(1))
        return if (results.items.size > 0) {
            val email = results.items[0] as EmailMessage
            MailConverter.toMailMessage(email, mailAccount, false)
        } else {
            MailMessage()
        }
    }

    /**
     * Requests the first-class properties plus the body, with HTML chosen as the body type. The
     * conversion is done with content loading switched on.
     */
    override fun loadMessageParts(mailMessage: MailMessage, folder: String, loadEmailParts: LoadMailParts, flag: Boolean): MailMessage {
        val set = PropertySet(BasePropertySet.FirstClassProperties, AppointmentSchema.Body)
        set.setRequestedBodyType(BodyType.HTML)

        val email = runOnService(BindEmailMessage(mailMessage, set)) as EmailMessage

        return MailConverter.toMailMessage(email, mailAccount, true)
    }

    /**
     * Binds the item with its MIME content and writes the raw bytes to the stream. The stream is
     * left open for the caller.
     */
    override fun exportMessage(mailMessage: MailMessage, outputStream: OutputStream) {
        val set = PropertySet(BasePropertySet.FirstClassProperties, ItemSchema.MimeContent)
        val message = runOnService(BindEmailMessageAlt(mailMessage, set)) as EmailMessage

        val result = message.mimeContent.content
        outputStream.write(result)
    }

    override fun downloadAttachment(mailMessage: MailMessage, count: Int,
        function: ((MailMessage) -> Unit)?,
        continueDownloadOfRelatedMessages: BooleanProperty,
        relatedEmailsProgress: ProgressListener
    ) {
        // not implemented, only reports completion
        relatedEmailsProgress.progress(1f);
    }

    override fun setStarred(message: MailMessage, value: Boolean) {
        // not implemented
    }

    fun setAnswered(message: MailMessage, value: Boolean) {
        // not implemented
    }

    fun setImportant(message: MailMessage, value: Boolean) {
        // not implemented
    }

    /**
     * Each call binds the item and then writes the read flag with AlwaysOverwrite, so it costs two
     * requests per message.
     */
    override fun setRead(message: MailMessage, seen: Boolean) {
        val msg = EmailMessage.bind(connection.exchangeService, ItemId.getItemIdFromString(message.mailId))
        if (msg != null) {
            msg.isRead = seen
            msg.update(ConflictResolutionMode.AlwaysOverwrite)
        }
    }

    /**
     * Works one message at a time, so a failure partway leaves the earlier messages already
     * updated.
     */
    override fun setRead(messages: List<MailMessage>, seen: Boolean) {
        messages.forEach { setRead(it, seen) }
    }

    /**
     * Only archiving is acted on. Passing false changes nothing.
     */
    override fun setArchived(message: MailMessage, archived: Boolean) {
        if (archived) {
            archiveMessages(listOf(message))
        }
    }

    override fun setDeleted(message: MailMessage, deleted: Boolean) {
        if (deleted) {
            deleteMessage(message)
        }
    }

    /**
     * Runs the whole pending upload for the account, not just for the messages passed in.
     */
    override fun saveMessages(messages: List<MailMessage>) {
        uploadChanges()
    }

    override fun close() {
        // EWS requests hold no connection open between them
    }

    override fun addLabel(msg: MailMessage, label: MailLabel?) {
        // not implemented
    }

    override fun syncLabel(folder: MailLabel, watcherInterface: FolderChangeListener) {
        // not implemented
    }

    override fun syncLabel(folderName: String, watcherInterface: FolderChangeListener) {
        // not implemented
    }

    /**
     * Runs fullSync with options built from the label and with no progress view.
     */
    override fun saveLabel(mailLabel: MailLabel) {
        fullSync(null, MailSyncOptions(mailLabel))
    }

    /**
     * The archive folder is looked up from the account setting, and nothing happens when it cannot
     * be found. The folder is bound once and each message is moved into it. A failed move is
     * logged and the loop continues with the next message.
     */
    fun archiveMessages(messages: List<MailMessage>) {
        // move to archive
        AppUtils.findMailLabel(mailAccount.archiveFolderPkAndLabel, mailAccount)?.let { folder ->
            val archiveFolder = Folder.bind(connection.exchangeService, FolderId(folder.label))
            for (message in messages) {
                val emailMessage = EmailMessage.bind(connection.exchangeService, ItemId.getItemIdFromString(message.mailId))
                if (emailMessage != null) {
                    try {
                        if (emailMessage.move(archiveFolder.id) == null) {
                            Logger.getGlobal().severe("Move email failed")
                        }
                    }
                    catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * If an in-reply-to value is set, the Inbox is searched for one item whose extended property
     * equals it. A hit is answered with a reply to the sender only. Otherwise, or when the lookup
     * throws, a new email is built. Either message is filled from mailMessage, sent, and a copy
     * saved, and mailMessage itself is returned unchanged.
     */
    override fun findParentMessage(mailAccount: MailAccount, mailMessage: MailMessage, message: MailMessage?, thread: MailThread?): MailMessage? {
        val reply = try {
            if (mailMessage.mailInReplyTo != null) {
                // search for the message whose message-id header matches
                val filter: SearchFilter = SearchFilter.IsEqualTo(
                        ExtendedPropertyDefinition(0x1035, MapiPropertyType.String),
                        mailMessage.mailInReplyTo)
                val emails = connection.exchangeService.findItems(WellKnownFolderName.Inbox, filter, ItemView(1))
                if (emails.totalCount > 0) {
                    // If the hit is not an EmailMessage, the cast yields null and the new-email
                    // branch is taken.
                    val msg = emails.first() as? EmailMessage
                    msg?.createReply(false)
                } else {
                    null
                }
            } else {
                null
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            null
        }

        if (reply != null) {
            reply.subject = mailMessage.subject
            reply.body = MessageBody.getMessageBodyFromText(mailMessage.bodyHtml)

            addRecipients(reply.toRecipients, mailMessage.mailTo)
            addRecipients(reply.ccRecipients, mailMessage.mailCc)
            addRecipients(reply.bccRecipients, mailMessage.mailBcc)

            // create, then send
            val savedReply = reply.save()
            savedReply.attachments.clear()
            MailAttachments.getAttachments(mailMessage).forEach {
                savedReply.attachments.addFileAttachment(it.filename, it.data).apply {
                    this.contentId = it.cid
                    this.contentType = it.mimeType
                }
            }
            // A read receipt is requested whenever mailDNT is non-empty.
            savedReply.isReadReceiptRequested = !StringUtils.isEmpty(mailMessage.mailDNT)
            savedReply.sendAndSaveCopy()
        } else {
            val email = EmailMessage(connection.exchangeService)
            email.subject = mailMessage.subject
            email.body = MessageBody.getMessageBodyFromText(mailMessage.bodyHtml)

            // The sender is set only when the message has none. It uses the account email address,
            // then the SMTP username, then the username.
            if (mailMessage.mailFrom == null) {
                val from = run { mailAccount.emailaddress ?: (mailAccount.smtpUsername ?: mailAccount.username) }
                email.from = EmailAddress.getEmailAddressFromString(from)
            }

            addRecipients(email.toRecipients, mailMessage.mailTo)
            addRecipients(email.ccRecipients, mailMessage.mailCc)
            addRecipients(email.bccRecipients, mailMessage.mailBcc)

            email.inReplyTo = mailMessage.mailInReplyTo
            email.attachments.clear()
            MailAttachments.getAttachments(mailMessage).forEach {
                email.attachments.addFileAttachment(it.filename, it.data).apply {
                    this.contentId = it.cid
                    this.contentType = it.mimeType
                }
            }
            email.isReadReceiptRequested = !StringUtils.isEmpty(mailMessage.mailDNT)
            email.sendAndSaveCopy()
        }

        return mailMessage
    }

    /**
     * A null list is parsed as an empty string, so no recipients are added. Each parsed address
     * costs one resolveName request. The first resolved mailbox is used when there is a match, and
     * otherwise the parsed name and address. For example, "A <a@x>, b@y" makes two requests.
     */
    private fun addRecipients(collection: EmailAddressCollection, mailTo: String?) {
        InternetAddress.parse(mailTo ?: "").forEach {
            val results = connection.exchangeService.resolveName(it.toString())

            if (results.count > 0) {
                val resolvedName = results.nameResolutionCollection(0)
                collection.add(resolvedName.mailbox)
            } else {
                collection.add(EmailAddress(it.personal, it.address))
            }
        }
    }

    /**
     * Every call creates a new folder, with only a display name, under the message root. It
     * returns a USER label carrying the new folder id.
     */
    override fun getLabel(labelName: String): MailLabel {
        val folder = Folder(connection.exchangeService)
        folder.displayName = labelName

        connection.exchangeService.createFolder(folder, FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.MsgFolderRoot))

        return MailLabel(mailAccount.pk, folder.id.uniqueId, folder.displayName,
                MailLabel.LabelType.USER)
    }

    /**
     * Renames the server folder only. The local label object is left as it was.
     */
    override fun renameLabel(label: MailLabel, newName: String) {
        val folder = Folder.bind(connection.exchangeService, FolderId(label.label))
        folder.displayName = newName
        folder.update()
    }

    /**
     * A soft delete of the server folder. Local storage is not changed here.
     */
    override fun deleteLabel(label: MailLabel) {
        val folder = Folder.bind(connection.exchangeService, FolderId(label.label))
        folder.delete(DeleteMode.SoftDelete)
    }

    /**
     * Returns an empty list at once. Results are added to it on the FX thread as the background
     * search finds them.
     */
    override fun getMessages2(text: String, label: MailLabel, runnable: Runnable?): ObservableList<MailMessage> {
        val result = ObservableListWrapper<MailMessage>(ArrayList<MailMessage>())

        // search in a background thread
        Thread { searchInBackground(text, this, label, runnable, result) }.start()

        return result
    }

    /**
     * Reuses the item found by internet message id in the folder, or starts a new one when there
     * is no id or no match. It then overwrites the sender, subject, body, recipients and
     * attachments and saves the item into that folder.
     */
    override fun removeLabel(mailMessage: MailMessage, folderLabel: MailLabel) {
        val email = if (mailMessage.messageId == null) {
            EmailMessage(connection.exchangeService)
        } else {
            val results = connection.exchangeService.findItems(toFolderId(folderLabel.label),
                    "internetMessageId:" + mailMessage.messageId, ItemView(1))

            if (results.items.size > 0) {
                results.items[0] as EmailMessage
            } else {
                EmailMessage(connection.exchangeService)
            }
        }

        email.subject = mailMessage.subject
        email.body = MessageBody.getMessageBodyFromText(mailMessage.bodyHtml)
        if (mailMessage.mailFrom == null) {
            val from = run { mailAccount.emailaddress ?: (mailAccount.smtpUsername ?: mailAccount.username) }
            email.from = EmailAddress.getEmailAddressFromString(from)
        } else {
            // An explicit sender on the message takes precedence over the account address used in
            // the other branch.
            email.from = EmailAddress.getEmailAddressFromString(mailMessage.mailFrom)
        }
        email.inReplyTo = mailMessage.mailInReplyTo

        addRecipients(email.toRecipients, mailMessage.mailTo)
        addRecipients(email.ccRecipients, mailMessage.mailCc)
        addRecipients(email.bccRecipients, mailMessage.mailBcc)

        email.attachments.clear()
        MailAttachments.getAttachments(mailMessage).forEach{
            email.attachments.addFileAttachment(it.filename, it.data).apply {
                this.contentId = it.cid
                this.contentType = it.mimeType
            }
        }

        // The folder is bound only so that its id can be passed to the save call.
        val folder = Folder.bind(email.service, FolderId(folderLabel.label))
        email.save(folder.id)
    }

    companion object {
        @JvmStatic
        fun prefetchContents(adapter: ExchangeMailAdapter, view: SyncMailsProgressView?) {
            Logger.getGlobal().info("Exchange prefetch contents ${adapter.mailAccount.name}")

            // The current label is found by comparing label strings among the account's sorted
            // labels. Its messages are then sorted with MessageDateComparator and the first 40 are
            // taken. For example, 100 messages yield 40 downloads and 12 messages yield 12.
            val currentLabel = adapter.mailStorage.labels.getSortedLabels(adapter.mailAccount.pk).firstOrNull {it.label == adapter.currentLabel?.label}
            if (currentLabel != null) {
                val messages = adapter.mailStorage.messages.getMessagesForLabel(currentLabel)
                Logger.getGlobal().info("Exchange prefetch contents start")
                messages?.sortedWith(MessageDateComparator())?.subList(0, Math.min(40, messages.size))?.forEach {
                    try {
                        // The view lists only messages not yet downloaded, but downloadContent is
                        // called for every message taken, and each failure is printed without
                        // stopping the loop.
                        if (!it.isContentDownloaded) {
                            view?.addMessage(it.subject)
                        }

                        MailManager.downloadContent(it, false)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
            }

            Logger.getGlobal().info("Exchange prefetch contents finished ${adapter.mailAccount.name}")
        }

        /**
         * Matches the text as a substring of From, To or Subject, with any one of them enough for
         * a match. At most 500 items are fetched from the label's folder.
         */
        private fun searchInBackground(text: String, adapter: ExchangeMailAdapter,
                label: MailLabel, runnable: Runnable?, result: ObservableListWrapper<MailMessage>) {
            try {
                val searchFilter = SearchFilter.SearchFilterCollection(
                        LogicalOperator.Or,
                        SearchFilter.ContainsSubstring(EmailMessageSchema.From, text),
                        SearchFilter.ContainsSubstring(EmailMessageSchema.ToRecipients, text),
                        SearchFilter.ContainsSubstring(ItemSchema.Subject, text)
                )

                val findResults = adapter.connection.exchangeService.findItems(FolderId(label.label),
                        searchFilter, ItemView(500))
                for (item in findResults) {
                    val email = item as? EmailMessage
                    if (email != null) {
                        val mailMessage =
                                MailConverter.toMailMessage(email, adapter.mailAccount, false)
                        // Each hit is inserted at index 0 on the FX thread, so the list ends up in
                        // reverse of the server's order.
                        Platform.runLater {
                            result.add(0, mailMessage)
                        }
                    }
                }
            } finally {
                // In the finally block the callback is scheduled on the FX thread even when the
                // search throws, and the exception then propagates on the search thread.
                if (runnable != null) {
                    Platform.runLater { runnable.run() }
                }
            }
        }

        /**
         * Entry point for the folder sync task. It passes a null parent name so root folders get
         * no path prefix, and the companion can reach the private addFolderLabels.
         */
        @JvmStatic
        fun addRootFolderLabels(adapter: ExchangeMailAdapter, folder: Folder, inboxId: String?,
            list: ArrayList<MailLabel>, service: ExchangeService,
            parentName: String?, draftsId: String?, junkId: String?, sentId: String?, trashId: String?) {
            adapter.addFolderLabels(folder, inboxId, list, service, null, draftsId, junkId, sentId, trashId)
        }
    }
}
