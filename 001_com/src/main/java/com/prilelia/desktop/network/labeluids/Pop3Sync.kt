/*
 * Implements a POP3 mail account on top of the IMAP sync base class by overriding its store,
 * session, sync and label operations. A full sync runs under the inherited lock. It opens the
 * server INBOX and fetches UIDs. It skips messages already known by UID or Message-ID. Each new
 * raw message is archived into the account's archive file, converted into a stored message, and
 * its UID is recorded. Messages older than the configured age can be flagged and expunged. Label
 * operations touch only the local repository, and close() purges locally deleted messages together
 * with their archive entries.
 */
package com.prilelia.desktop.network.labeluids

import com.prilelia.desktop.model.attachments.MailArchiveFiles
import com.prilelia.desktop.model.attachments.SanitizedFile
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.model.db.mails.Pop3UID
import com.prilelia.desktop.network.imap.IMAPSync
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.network.mail.MailParser
import com.prilelia.desktop.network.mail.MailRepository
import com.prilelia.desktop.network.mail.MailSyncOptions
import com.prilelia.desktop.network.mail.ProgressListener
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.mails.SyncMailsProgressView
import com.sun.mail.pop3.POP3Folder
import com.sun.mail.pop3.POP3Message
import com.sun.mail.pop3.POP3Store
import com.sun.mail.util.MailSSLSocketFactory
import de.schlichtherle.truezip.file.TArchiveDetector
import de.schlichtherle.truezip.file.TFile
import de.schlichtherle.truezip.file.TFileOutputStream
import de.schlichtherle.truezip.file.TVFS
import java.io.ByteArrayOutputStream
import java.util.Calendar
import java.util.Date
import java.util.Properties
import java.util.ResourceBundle
import java.util.logging.Logger
import javafx.beans.property.BooleanProperty
import javax.mail.FetchProfile
import javax.mail.Flags
import javax.mail.Folder
import javax.mail.Session
import javax.mail.Store
import javax.mail.UIDFolder
import javax.mail.internet.InternetAddress
import org.apache.commons.lang.StringUtils
import app.content.UiUtils

class Pop3Sync(
    mailAccount: MailAccount,
    mailStorage: MailRepository,
    bundle: ResourceBundle?
) : IMAPSync(mailAccount, mailStorage, bundle) {

    /**
     * Connects with the account's imapHost and imapPort fields; the protocol is "pop3s" when ssl
     * is set and "pop3" otherwise, matching the session built below.
     */
    override fun createStore(insecure: Boolean, ssl: Boolean, trustAll: Boolean): Store? {
        val session = createSession(insecure, ssl, trustAll)
        val store = session.getStore(if (ssl) "pop3s" else "pop3") as POP3Store
        store.connect(
            mailAccount.imapHost,
            mailAccount.imapPort,
            mailAccount.username,
            mailAccount.getPassword(UiUtils<Any>())
        )
        return store
    }

    override fun createSession(insecure: Boolean, ssl: Boolean, trustAll: Boolean): Session {
        // Works on a clone of the JVM system properties, so the settings below stay out of the
        // global Properties object.
        val props = System.getProperties().clone() as Properties
        if (ssl) {
            props.setProperty("mail.store.protocol", "pop3s")
        } else {
            props.setProperty("mail.store.protocol", "pop3")
        }
        // The timeouts are in milliseconds (30 s) and are set for both protocol variants whether
        // or not ssl is on.
        props["mail.pop3.timeout"] = "30000"
        props["mail.pop3s.timeout"] = "30000"
        // With insecure set, only pop3s gets the custom socket factory, and it trusts every host
        // only when trustAll is true; a plain connection without insecure asks for STARTTLS
        // instead.
        if (insecure) {
            val socketFactory = MailSSLSocketFactory()
            socketFactory.isTrustAllHosts = trustAll
            props["mail.pop3s.ssl.socketFactory"] = socketFactory
        } else if (!ssl) {
            props["mail.pop3.starttls.enable"] = "true"
        }
        val session = Session.getInstance(props, null)
        session.debug = trustAll

        return session
    }

    override fun runFullSync(
        dialog: SyncMailsProgressView?,
        syncParams: MailSyncOptions,
        usePop3Pagination: Boolean
    ) {
        // Holding the lock serialises full syncs, and registering here pairs with the unregister
        // in the finally block, so the registry entry is dropped even if the sync throws.
        synchronized(lock) {
            try {
                Logger.getGlobal().info("POP3 sync start")
                MailManager.syncRegistry.register(this)
                // Deletion needs the account flag and a non-negative day count; only then is INBOX
                // opened READ_WRITE, because setting the DELETED flag needs write access.
                val deleteMessages = mailAccount.isPop3deletemessages && mailAccount.pop3deleteafterxdays >= 0
                val inbox = getIMAPStore().getFolder("INBOX")
                if (deleteMessages) {
                    inbox.open(Folder.READ_WRITE)
                } else {
                    inbox.open(Folder.READ_ONLY)
                }
                val pop3folder = inbox as POP3Folder
                var mailLabel: MailLabel? = null
                Logger.getGlobal().info("Label")
                val labels = mailStorage.labels
                // If no label comes back, mailLabel and labelPk stay null, and every UID-recording
                // step below is skipped.
                val inboxLabel = labels.getOrCreateLabel(mailAccount.pk, "INBOX", true, false)
                if (inboxLabel != null) {
                    mailLabel = inboxLabel
                }

                Logger.getGlobal().info("Existing emails")
                val existing = mailStorage.labelMessages.getLabelToMessagesOf(
                    mailStorage.labels.getOrCreateLabel(mailAccount.pk, "INBOX", false, false)
                ).filter { !it.deleted }
                // Holds the POP3 UIDs stored on this account's non-deleted INBOX label links, as a
                // set for fast lookup; sofarmessageids maps Message-ID to stored message and drops
                // links whose message is not found.
                val deletedmessageids = existing.map { it.mailPop3Uid }.toHashSet()
                val sofarmessageids = existing.map {
                    MailManager.getMailStorage().messages.getByPk(it.fkMailMessage)
                }.filterNotNull().associateBy { it.messageId }
                // Fetches all UIDs in one batch; a failure is only printed and the loop still
                // runs.
                try {
                    val fp = FetchProfile()
                    fp.add(UIDFolder.FetchProfileItem.UID)
                    inbox.fetch(pop3folder.messages, fp)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                val labelPk = mailLabel?.pk
                // UIDs and Message-IDs already recorded for this label, loaded only when needed
                val selectUids by lazy {
                    // Because of lazy, this query runs at most once per sync, and only when a
                    // message is not settled by the in-memory sets; the result is a snapshot, so
                    // rows saved later in this loop are not in it.
                    val pop3UIDs = Database.getInstance()
                        .selectWhereArgs(Pop3UID::class.java, "fkMailLabel=?", labelPk)
                    pop3UIDs.map { it.uid }
                }
                val selectMessageIds by lazy {
                    val pop3UIDs = Database.getInstance()
                        .selectWhereArgs(Pop3UID::class.java, "fkMailLabel=?", labelPk)
                    pop3UIDs.map { it.messageid }
                }
                val pop3deleteafter by lazy {
                    // Cutoff is now minus the day count; with 7, a message received more than a
                    // week ago is flagged.
                    val calendar = Calendar.getInstance()
                    calendar.add(Calendar.DATE, -mailAccount.pop3deleteafterxdays)
                    calendar.time
                }
                for (m in pop3folder.messages) {
                    val message = m as POP3Message
                    val uid = pop3folder.getUID(message)
                    // Known by its UID, or by its Message-ID when the server gives no UID
                    val alreadyKnown = if (uid != null) {
                        uid in deletedmessageids || uid in selectUids
                    } else {
                        val messageID = message.messageID
                        sofarmessageids.containsKey(messageID) || messageID in selectMessageIds
                    }
                    if (!alreadyKnown) {
                        // Buffers the complete raw message in memory before it is written to the
                        // archive.
                        val byteArrayOutputStream = ByteArrayOutputStream()
                        message.writeTo(byteArrayOutputStream)
                        // Keep the raw message in the account's mail archive
                        val parentDir = TFile(SanitizedFile(MailArchiveFiles.mailArchiveFile(mailAccount.pk)).path)
                        val outputStream = TFileOutputStream(
                            TFile(parentDir, SanitizedFile.sanitize(message.messageID ?: uid), TArchiveDetector.NULL)
                        )
                        try {
                            outputStream.write(byteArrayOutputStream.toByteArray())
                        } finally {
                            outputStream.close()
                        }
                        // Unmounting commits the pending TrueZIP changes to the archive file, so
                        // each message is persisted before conversion starts.
                        TVFS.umount(parentDir)
                        val mailMessage = toMailMessage(
                            m,
                            true,
                            true,
                            true,
                            pop3folder
                        )
                        // With a UID and a label, the UID is stamped onto this message's links to
                        // the INBOX label, and a Pop3UID row is saved unless the snapshot already
                        // holds it.
                        if (uid != null && mailLabel != null) {
                            MailManager.getMailStorage().labelMessages
                                .getLabelToMessages(mailMessage.pk)
                                .filter { labelPk != null && it.fkMailLabel == labelPk }
                                .forEach {
                                    it.mailPop3Uid = uid
                                    MailManager.getMailStorage().labelMessages.saveLabelToMessage(it)
                                }
                            if (uid !in selectUids) {
                                Database.getInstance().save(
                                    Pop3UID(
                                        labelPk!!,
                                        uid,
                                        message.messageID,
                                        message.receivedDate ?: Date()
                                    )
                                )
                            }
                        } else if (message.messageID != null && labelPk != null
                            && message.messageID !in selectMessageIds
                        ) {
                            Database.getInstance().save(
                                Pop3UID(
                                    labelPk,
                                    uid,
                                    message.messageID,
                                    message.receivedDate ?: Date()
                                )
                            )
                        }
                    }
                    // The age check covers every server message, known or new, using the parsed
                    // received date.
                    if (deleteMessages) {
                        if (MailParser.parseReceivedDate(message).before(pop3deleteafter)) {
                            message.setFlag(Flags.Flag.DELETED, true)
                        }
                    }
                }
                // Closing with true expunges the flagged messages; when nothing may be deleted,
                // the folder closes without expunge.
                inbox.close(deleteMessages)
            } finally {
                Logger.getGlobal().info("POP3 sync stop")
                MailManager.syncRegistry.unregister(this)
            }
        }
    }

    /**
     * Every stored message of the account is visited. A locally deleted message is removed from
     * the in-memory list, and its archive entry, named by Message-ID, is removed too unless the
     * pop3delarchive property is false (the default is true). Every message has needsUpload
     * cleared and its listeners notified. All messages are then saved and the account's deleted
     * label links are purged.
     */
    override fun close() {
        val messages = mailStorage.messages.messagesOf(mailAccount)
        messages.forEach {
            if (it.deleted) {
                mailStorage.messages.items.remove(it)
                if (PropertyUtils.getBooleanPropertyOrDefault("pop3delarchive", true)) {
                    val mailFileName = it.messageId
                    val parentDir = TFile(SanitizedFile(MailArchiveFiles.mailArchiveFile(mailAccount.pk)).path)
                    val dFile = TFile(parentDir, SanitizedFile.sanitize(mailFileName), TArchiveDetector.NULL)
                    dFile.rm()
                    TVFS.umount(parentDir)
                }
            }
            it.needsUpload = false
            it.fireChangedListener(MailMessage.ChangeType.NEEDSUPLOAD)
        }
        mailStorage.messages.saveAll(messages)
        mailStorage.labelMessages.purgeDeletedForAccount(mailAccount.pk)
    }

    /**
     * Does nothing, so read state is never sent to the POP3 server.
     */
    override fun setRead(
        messages: List<MailMessage>,
        read: Boolean
    ) {
    }

    /**
     * Ignores id and picks related stored messages instead: those whose sender or recipients
     * contain the sender's address, case-insensitively, or whose Message-ID appears in this
     * message's references. The callback runs on at most the first 50 matches, and progress is set
     * to 1.0 at the end. A malformed mailFrom makes InternetAddress throw, and a null callback
     * fails as soon as there is one match.
     */
    override fun downloadAttachment(
        mailMessage: MailMessage,
        id: Int,
        additionalCallableBackground: ((MailMessage) -> Unit)?,
        continueDownloadOfRelatedMessages: BooleanProperty,
        relatedEmailsProgress: ProgressListener
    ) {
        val email = InternetAddress(mailMessage.mailFrom).address
        val allrelatedemails =
            mailStorage.messages.items.filter {
                StringUtils.containsIgnoreCase(it.mailFrom, email) || StringUtils.containsIgnoreCase(
                    it.mailTo,
                    email
                ) || mailMessage.mailReferencesList.contains(
                    it.messageId
                )
            }
        for (relatedMessage in allrelatedemails.take(50)) {
            additionalCallableBackground!!.invoke(relatedMessage)
        }
        relatedEmailsProgress.progress(1.0f)
    }

    /**
     * Builds a new unsaved user label whose id and name are both labelName; no existing label is
     * looked up.
     */
    override fun getLabel(labelName: String): MailLabel {
        val label = MailLabel(labelName, labelName)
        label.messageListVisibility = "show"
        label.labelListVisibility = "labelShow"
        label.type = "user"
        label.fkMailAccount = mailAccount.pk
        return label
    }

    /**
     * Makes sure the account has a local INBOX label; server folders are not listed.
     */
    override fun syncFolders(syncParams: MailSyncOptions) {
        val filter = mailStorage.labels.getSortedLabels(mailAccount.pk).filter { it.name == "INBOX" }.firstOrNull()
        if (filter == null) {
            val model: MailLabel = MailLabel(
                mailAccount.pk,
                "INBOX",
                "INBOX",
                MailLabel.LabelType.USER
            )
            mailStorage.labels.addLabel(model)
        }
    }

    override fun saveLabel(mailLabel: MailLabel) {
        // Saving INBOX starts a mail sync for it; any other label is neither synced nor stored
        // here.
        if (mailLabel.name == "INBOX") {
            syncMails(null, MailSyncOptions(mailLabel))
        }
    }

    override fun renameLabel(label: MailLabel, newName: String) {
        // Renames the label in place and hands it back to the repository; nothing is sent to the
        // server.
        label.name = newName
        mailStorage.labels.addLabel(label)
    }

    override fun deleteLabel(label: MailLabel) {
        // Removes the label only from the in-memory label list.
        mailStorage.labels.items.remove(label)
    }
}
