/*
 * Keeps the folders and messages of one account in the mail storage in step with an IMAP server,
 * and performs single-message actions on that server. One connected Store is cached under this
 * object's monitor and reused through getOpenFolder. Most actions open a folder, find the server
 * copy of a stored message by UID or Message-ID, act on it, and close the folder in a finally
 * block. A full sync first uploads pending label changes, then refreshes the folder list, then
 * syncs the flags, removals and new messages of each chosen folder.
 */
package com.prilelia.desktop.network.imap

import com.prilelia.common.formatting.ListSyncer
import com.prilelia.desktop.controller.AppUtils
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailAccount.MailAccountType
import com.prilelia.desktop.model.db.mails.MailAttachment
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.model.db.mails.MailThread
import com.prilelia.desktop.network.gmail.GmailSyncAdapter
import com.prilelia.desktop.network.mail.ImapLabelSyncHandler
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.network.mail.MailRepository
import com.prilelia.desktop.network.mail.MailSyncAdapter
import com.prilelia.desktop.network.mail.MailSyncOptions
import com.prilelia.desktop.network.mail.ProgressListener
import com.prilelia.desktop.view.mails.FolderChangeListener
import com.prilelia.desktop.view.mails.MessageParser
import com.prilelia.desktop.view.mails.SyncMailsProgressView
import com.sun.javafx.collections.ObservableListWrapper
import com.sun.mail.imap.IMAPFolder
import com.sun.mail.util.MailSSLSocketFactory
import javafx.application.Platform
import javafx.beans.property.BooleanProperty
import javafx.collections.ObservableList
import java.io.OutputStream
import java.util.Properties
import java.util.ResourceBundle
import java.util.logging.Logger
import javax.mail.FetchProfile
import javax.mail.Flags
import javax.mail.Folder
import javax.mail.Message
import javax.mail.Session
import javax.mail.Store
import javax.mail.Transport
import javax.mail.UIDFolder
import javax.mail.internet.InternetAddress
import javax.mail.search.BodyTerm
import javax.mail.search.FromStringTerm
import javax.mail.search.MessageIDTerm
import javax.mail.search.OrTerm
import javax.mail.search.RecipientStringTerm
import javax.mail.search.SearchTerm
import javax.mail.search.SubjectTerm
import org.apache.commons.lang.StringUtils
import app.content.UiUtils

/**
 * Mail sync adapter for IMAP accounts (and the base of the POP3 adapter): keeps the folders and
 * messages of the account in the mail storage in step with the server, and sends through SMTP.
 */
open class IMAPSync(val mailAccount: MailAccount, val mailStorage: MailRepository, val bundle: ResourceBundle?) : MailSyncAdapter {
	/**
	 * Holds a parsed body text, its attachments and its content type. Any part the constructor
	 * doesn't set stays an empty body, an empty list or a null type.
	 */
	class ParsedEmail {
		var body = ""
		var attachments: MutableList<MailAttachment> = ArrayList<MailAttachment>()
		var contentType: ContentType? = null

		constructor() {

		}

		constructor(body: String) {
			this.body = body
		}

		constructor(body: String, attachments: MutableList<MailAttachment>, contentType: ContentType?) : this(body) {
			this.attachments = attachments
			this.contentType = contentType
		}

		/**
		 * What the content of a mail is.
		 */
		enum class ContentType {
			MAIL, CALENDAR_INVITATION
		}

	}

	/**
	 * Held while the account is synced.
	 */
	val lock = Any()

	/**
	 * The threads that keep the watched folders open.
	 */
	val keepAliveThreads = ArrayList<FolderListenerEntry>()

	/**
	 * Read and written only inside synchronized(this) in getStore and close. It is null before the
	 * first connection and after close.
	 */
	private var store: Store? = null

	/**
	 * Whether the server is reached through SSL; known after the first connection.
	 */
	private var useSsl: Boolean? = null

	/**
	 * Property names follow the protocol: ssl true gives, for example, mail.imaps.timeout. Both
	 * timeouts are 30 seconds and partial fetch is off.
	 */
	open fun createSession(insecure: Boolean, ssl: Boolean, trustAll: Boolean): Session {
		val props = Properties()
		val protocol = if (ssl) "imaps" else "imap"
		props.setProperty("mail.store.protocol", protocol)
		props["mail.$protocol.timeout"] = "30000"
		props["mail.$protocol.connectiontimeout"] = "30000"
		props["mail.$protocol.partialfetch"] = "false"
		// The trust-all socket factory is registered under the imaps key only. A non-insecure
		// plain IMAP session asks for STARTTLS instead.
		if (insecure) {
			val socketFactory = MailSSLSocketFactory()
			socketFactory.isTrustAllHosts = trustAll
			props["mail.imaps.ssl.socketFactory"] = socketFactory
		} else if (!ssl) {
			props["mail.imap.starttls.enable"] = "true"
		}
		return Session.getInstance(props, null)
	}

	/**
	 * Google IMAP accounts log in with an access token and default to imap.gmail.com. Every other
	 * account connects with its stored password through createSession, so a subclass can replace
	 * either step. Connect failures propagate to getStore.
	 */
	open fun createStore(insecure: Boolean, ssl: Boolean, trustAll: Boolean): Store? {
		if (mailAccount.accountType == MailAccountType.GOOGLE_IMAP) {
			return ImapInitializer.connectImapStore(mailAccount.imapHost ?: "imap.gmail.com", mailAccount.imapPort,
					mailAccount.username, GmailSyncAdapter.getAccessToken(mailAccount), insecure, bundle)
		}
		val session = createSession(insecure, ssl, trustAll)
		val store = session.getStore(if (ssl) "imaps" else "imap")
		store.connect(mailAccount.imapHost, mailAccount.imapPort, mailAccount.username,
				mailAccount.getPassword(UiUtils<Any>()))
		return store
	}

	/**
	 * Connects to the server: through SSL first, then without, which [callback] is told about.
	 */
	fun getStore(callback: ConnectionCallback?): Store {
		// Returns the cached store while it is still connected. Otherwise
		// ImapInitializer.connectStore runs the lambda with an insecure flag, and connected is
		// assigned only inside that lambda.
		synchronized(this) {
			store?.let { if (it.isConnected) return it }
			val ignoreCertificates = mailAccount.ignoreCertificateErrors
			var connected: Store? = null
			ImapInitializer.connectStore(ignoreCertificates, { insecure ->
				val ssl = useSsl
				// Once a connection has succeeded, useSsl fixes the mode for every later
				// reconnect, and certificate trust follows insecure.
				connected = if (ssl != null) {
					createStore(insecure, ssl, insecure)
				} else try {
					createStore(insecure, true, insecure).also { useSsl = true }
				} catch (e: javax.mail.AuthenticationFailedException) {
					throw e
				} catch (e: javax.mail.MessagingException) {
					// Only a failure that is neither an authentication error nor a certificate
					// error falls back to plain IMAP. That fallback stores useSsl = false and
					// calls callback once.
					if (!StringUtils.isBlank(AppUtils.getCertificateIssuer(e))) {
						// A certificate problem, which the caller handles
						throw e
					}
					createStore(insecure, false, false).also {
						useSsl = false
						callback?.onConnectionSuccess()
					}
				}
			}, bundle)
			store = connected
			return connected!!
		}
	}

	fun getIMAPStore(): Store = getStore(null)

	/**
	 * Connects the SMTP transport of the account.
	 */
	fun reconnectSmtp(): Transport {
		// Google account types use an access token on port 587, whatever smtpPort holds.
		if (mailAccount.accountType == MailAccountType.GOOGLE_IMAP || mailAccount.accountType == MailAccountType.GOOGLE) {
			return ImapInitializer.connectSmtpTransport(mailAccount.smtpHost ?: "smtp.gmail.com", 587, mailAccount.username,
					GmailSyncAdapter.getAccessToken(mailAccount), mailAccount.ignoreCertificateErrors, bundle)
		}
		val props = Properties()
		// Port 465 selects smtps. Any other port, for example 587, uses smtp with STARTTLS
		// enabled.
		val protocol = if (mailAccount.smtpPort == 465) "smtps" else "smtp"
		props["mail.$protocol.auth"] = "true"
		props["mail.$protocol.starttls.enable"] = "true"
		props["mail.$protocol.timeout"] = "30000"
		props["mail.$protocol.connectiontimeout"] = "30000"
		if (mailAccount.ignoreCertificateErrors) {
			props["mail.$protocol.ssl.trust"] = "*"
		}
		val transport = Session.getInstance(props).getTransport(protocol)
		// Without separate SMTP credentials, the IMAP username and password are used.
		transport.connect(mailAccount.smtpHost, mailAccount.smtpPort,
				mailAccount.smtpUsername ?: mailAccount.username,
				mailAccount.smtpPassword ?: mailAccount.getPassword(UiUtils<Any>()))
		return transport
	}

	/**
	 * Returns the folder with the name, opened (read-only unless [write]).
	 */
	fun getOpenFolder(folderName: String, write: Boolean = false): Folder {
		val folder = getIMAPStore().getFolder(folderName)
		val mode = if (write) Folder.READ_WRITE else Folder.READ_ONLY
		// A folder that is open in the other mode is closed without expunging and reopened in the
		// requested mode.
		if (folder.isOpen && folder.mode != mode) {
			folder.close(false)
		}
		if (!folder.isOpen) {
			folder.open(mode)
		}
		return folder
	}

	override fun syncMails(progressView: SyncMailsProgressView?, options: MailSyncOptions) {
		// Full syncs of this account run one at a time on lock.
		synchronized(lock) {
			runFullSync(progressView, options, false)
		}
	}

	open fun runFullSync(dialog: SyncMailsProgressView?, syncParams: MailSyncOptions, usePop3Pagination: Boolean) {
		MailManager.syncRegistry.register(this)
		try {
			// label changes made here (move to folder) go to the server first
			val pending = mailStorage.messages.messagesOf(mailAccount).filter { it.needsUpload && !it.deleted }
			saveMessages(pending)
			pending.forEach { it.needsUpload = false }
			mailStorage.messages.saveAll(pending)
			val selected = syncParams.syncLabel
			if (selected == null) {
				syncFolders(syncParams)
			}
			// Chooses the selected label alone, the inbox labels, or every label whose folderType
			// has the HOLDS_MESSAGES bit. A folder that only holds subfolders is therefore
			// skipped.
			val labels = when {
				selected != null -> listOf(selected)
				syncParams.onlyInbox -> mailStorage.labels.getSortedLabels(mailAccount.pk).filter { it.isInboxFolder }
				else -> mailStorage.labels.getSortedLabels(mailAccount.pk).filter { it.folderType and Folder.HOLDS_MESSAGES != 0 }
			}
			for (label in labels) {
				dialog?.addMessage(mailAccount.name + ": " + label.name)
				syncFolder(label)
			}
		} finally {
			// Unregistered even when a step throws.
			MailManager.syncRegistry.unregister(this)
		}
	}

	/**
	 * Syncs the list of folders of the account into its labels.
	 */
	open fun syncFolders(syncParams: MailSyncOptions) {
		// The "*" pattern lists folders at every depth. ListSyncer then pairs them with the stored
		// labels through ImapLabelSyncHandler.
		val folders = getIMAPStore().defaultFolder.list("*").map { FolderEntry(it.fullName, it) }
		ListSyncer.syncLists(folders, ArrayList(mailStorage.labels.getSortedLabels(mailAccount.pk)),
				ImapLabelSyncHandler(mailAccount, mailStorage.labels, syncParams))
	}

	/**
	 * label holds the server folder name. The display name is used when it is null.
	 */
	fun folderNameOf(label: MailLabel): String = label.label ?: label.name

	/**
	 * Brings the messages of one folder in step: flags of known messages, new messages, removed messages.
	 */
	private fun syncFolder(label: MailLabel) {
		val folder = getOpenFolder(folderNameOf(label))
		try {
			// Only stored links that have a UID enter the map, so links without a UID are never
			// treated as removed.
			val pendingByUid = HashMap<Long, LabelMessageRef>()
			for (link in mailStorage.labelMessages.getLabelToMessagesOf(label)) {
				val uid = link.mailUid ?: continue
				pendingByUid[uid] = LabelMessageRef(link.fkMailMessage, uid, link.pk)
			}
			val messages = folder.messages
			val flagsProfile = FetchProfile()
			flagsProfile.add(FetchProfile.Item.FLAGS)
			flagsProfile.add(UIDFolder.FetchProfileItem.UID)
			// Flags and UIDs for the whole folder come in one fetch before MessageFlagSync reads
			// them per message.
			folder.fetch(messages, flagsProfile)

			val newMessages = ArrayList<Message>()
			// MessageFlagSync removes every UID it finds on the server from pendingByUid and
			// collects unknown UIDs into newMessages.
			messages.forEach(MessageFlagSync(folder, pendingByUid, this, newMessages))

			// Links to messages that are no longer on the server
			val removed = pendingByUid.values.map { it.mailLabelToMessagePk }.toSet()
			val removedLinks = mailStorage.labelMessages.getLabelToMessagesOf(label).filter { it.pk in removed }
			mailStorage.labelMessages.deleteLabelToMessages(removedLinks)
			Platform.runLater { mailStorage.messagesChangedNotifier.notifyListeners() }

			val envelopeProfile = FetchProfile()
			envelopeProfile.add(FetchProfile.Item.ENVELOPE)
			envelopeProfile.add(FetchProfile.Item.FLAGS)
			envelopeProfile.add(UIDFolder.FetchProfileItem.UID)
			// The task gets a fresh empty map, so MessageLoader's removals don't touch
			// pendingByUid.
			val save = SaveMessagesTask(this, folder, HashMap())
			// Reversed so the end of the folder's list is loaded first. Each batch fetches
			// envelope, flags and UID for its own messages only.
			for (batch in MessageBatches(newMessages.reversed(), 10, folder, envelopeProfile)) {
				save(batch)
			}
		} finally {
			folder.close(false)
		}
	}

	/**
	 * Parses the message into a mail message; where the message has a folder, it is stored into its label.
	 */
	fun toMailMessage(message: Message, setHeaders: Boolean, sort: Boolean, parseContent: Boolean, folder: Folder?,
					  mailMessage: MailMessage? = null, setFlags: Boolean = true, uid: Long? = null): MailMessage {
		val repository = if (folder != null) mailStorage else null
		return MessageParser.convertMessage(message, setHeaders, sort, parseContent, folder, mailMessage, setFlags, uid,
				repository, if (folder != null) mailAccount else null)
	}

	/**
	 * Searches the folder for the terms and parses the newest [count] results into [messages]; [callback] receives each.
	 */
	fun searchAndFetchFor(batchIndex: Int, messages: ArrayList<MailMessage>, folder: Folder, count: Int, term: SearchTerm,
						  callback: (MailMessage) -> Unit, progress: ProgressListener?) {
		// Pages over the reversed matches. For example, 100 matches with batchIndex 1 and count 40
		// give the 60th down to the 21st match.
		val found = folder.search(term).reversed().drop(batchIndex * count).take(count)
		val profile = FetchProfile()
		profile.add(FetchProfile.Item.ENVELOPE)
		profile.add(UIDFolder.FetchProfileItem.UID)
		folder.fetch(found.toTypedArray(), profile)
		found.forEachIndexed { index, message ->
			val mailMessage = toMailMessage(message, false, true, false, folder, null, true, (folder as? UIDFolder)?.getUID(message))
			messages.add(mailMessage)
			callback(mailMessage)
			// With 4 results, progress reports 0.25, 0.5, 0.75 and 1.0.
			progress?.progress((index + 1f) / found.size)
		}
	}

	/**
	 * Finds the message on the server: by its UID in the folder, else by its Message-ID.
	 */
	private fun serverMessage(message: MailMessage, folder: Folder): Message? {
		// A UID lookup needs a label whose folder name equals folder.fullName and a stored,
		// non-negative UID on its link. Otherwise the first Message-ID match is returned, or null
		// when the message has no Message-ID.
		val label = mailStorage.labels.getSortedLabels(mailAccount.pk).firstOrNull { folderNameOf(it) == folder.fullName }
		val uid = label?.let { mailStorage.labelMessages.findLabelToMessage(it.pk, message.pk)?.mailUid }
		if (uid != null && uid >= 0 && folder is UIDFolder) {
			folder.getMessageByUID(uid)?.let { return it }
		}
		val messageId = message.messageId ?: return null
		return folder.search(MessageIDTerm(messageId)).firstOrNull()
	}

	/**
	 * Prefers an inbox label, then the first label, then "INBOX" when the message has no labels.
	 */
	private fun folderOf(message: MailMessage): String {
		val labels = mailStorage.labelMessages.getMessageLabels(message)
		return labels.firstOrNull { it.isInboxFolder }?.let { folderNameOf(it) }
				?: labels.firstOrNull()?.let { folderNameOf(it) } ?: "INBOX"
	}

	/**
	 * Returns null both when the message isn't found and when action returns null. Flags set by
	 * action are expunged on close only when expunge is true.
	 */
	private fun <T> withServerMessage(message: MailMessage, write: Boolean, expunge: Boolean = false, action: (Message) -> T): T? {
		val folder = getOpenFolder(folderOf(message), write)
		try {
			val serverMessage = serverMessage(message, folder) ?: return null
			return action(serverMessage)
		} finally {
			folder.close(expunge)
		}
	}

	override fun getMessages2(search: String, selectedLabel: MailLabel, onSync: Runnable?): ObservableList<MailMessage> {
		val result = ObservableListWrapper(ArrayList<MailMessage>())
		val folder = getOpenFolder(folderNameOf(selectedLabel))
		try {
			// Matches the text in the subject, sender, To recipients or body. The last 100 matches
			// are added before this returns, and onSync is then posted to the JavaFX thread.
			val term = OrTerm(arrayOf(SubjectTerm(search), FromStringTerm(search),
					RecipientStringTerm(Message.RecipientType.TO, search), BodyTerm(search)))
			searchAndFetchFor(0, ArrayList(), folder, 100, term, { result.add(it) }, null)
		} finally {
			folder.close(false)
		}
		onSync?.let { Platform.runLater(it) }
		return result
	}

	override fun loadMessageParts(message: MailMessage, contentType: String, loadOptions: MailManager.LoadMailParts, loadRaw: Boolean): MailMessage {
		// contentType is used as the folder when it names one of the account's folders; otherwise
		// the message's own folder is used. Parsing into a new MailMessage without a folder stores
		// nothing.
		val folder = getOpenFolder(if (mailStorage.labels.getSortedLabels(mailAccount.pk).any { folderNameOf(it) == contentType }) contentType else folderOf(message))
		try {
			val serverMessage = serverMessage(message, folder) ?: throw ImapAbortException()
			val loaded = MessageParser.convertMessage(serverMessage, false, false, true, null, MailMessage(), false, null, null, null)
			// ONLY_CONTENT keeps only the attachments flagged as body parts.
			if (loadOptions == MailManager.LoadMailParts.ONLY_CONTENT) {
				loaded._attachments = loaded._attachments?.filter { it.isBodyPart }
			}
			return loaded
		} finally {
			folder.close(false)
		}
	}

	override fun getMessage2(accountId: String, uidOrMessageId: String): MailMessage {
		return findMessage(accountId, uidOrMessageId) ?: throw ImapAbortException()
	}

	/**
	 * Finds the message with the Message-ID [accountId] in the folder [uid], loads and stores it.
	 */
	override fun findMessage(accountId: String, uid: String): MailMessage? {
		// Passing the folder makes toMailMessage store the found message as well. No match returns
		// null.
		val folder = getOpenFolder(uid)
		try {
			val serverMessage = folder.search(MessageIDTerm(accountId)).firstOrNull() ?: return null
			return toMailMessage(serverMessage, true, true, true, folder, null, true, (folder as? UIDFolder)?.getUID(serverMessage))
		} finally {
			folder.close(false)
		}
	}

	override fun exportMessage(message: MailMessage, out: OutputStream) {
		// When the server copy can't be found, the local message is serialized instead.
		withServerMessage(message, false) { it.writeTo(out) } ?: message.asJavaMailMessage(Session.getInstance(Properties())).writeTo(out)
	}

	override fun setStarred(message: MailMessage, setTrue: Boolean) {
		withServerMessage(message, true) { it.setFlag(Flags.Flag.FLAGGED, setTrue) }
	}

	override fun setRead(message: MailMessage, setTrue: Boolean) {
		withServerMessage(message, true) { it.setFlag(Flags.Flag.SEEN, setTrue) }
	}

	override fun setRead(messages: List<MailMessage>, setTrue: Boolean) {
		messages.forEach { setRead(it, setTrue) }
	}

	/**
	 * Moves the message out of the inbox into the archive folder of the account.
	 */
	override fun setArchived(message: MailMessage, setTrue: Boolean) {
		// Unarchiving copies the message into INBOX, creating that label if needed. Archiving does
		// nothing when no archive folder is set.
		if (!setTrue) {
			addLabel(message, mailStorage.labels.getOrCreateLabel(mailAccount.pk, "INBOX", false, true))
			return
		}
		val archive = AppUtils.findMailLabel(mailAccount.archiveFolderPkAndLabel, mailAccount) ?: return
		moveMessage(message, folderOf(message), folderNameOf(archive))
	}

	override fun setDeleted(message: MailMessage, setTrue: Boolean) {
		// Expunges only when deleting, so a deletion is final at once, while undeleting just
		// clears the flag.
		withServerMessage(message, true, setTrue) { it.setFlag(Flags.Flag.DELETED, setTrue) }
	}

	private fun moveMessage(message: MailMessage, fromFolder: String, toFolder: String) {
		val folder = getOpenFolder(fromFolder, true)
		try {
			val serverMessage = serverMessage(message, folder) ?: return
			folder.copyMessages(arrayOf(serverMessage), getIMAPStore().getFolder(toFolder))
			// Closing with expunge removes the flagged original, which completes the move. If the
			// message isn't found, nothing is copied.
			serverMessage.setFlag(Flags.Flag.DELETED, true)
		} finally {
			folder.close(true)
		}
	}

	/**
	 * Watches the folder of the label for changes, which the listener receives.
	 */
	override fun syncLabel(label: MailLabel, folderChangeListener: FolderChangeListener) {
		syncLabel(folderNameOf(label), folderChangeListener)
	}

	/**
	 * Watches the folder; watching a folder that is watched already stops its watch.
	 */
	override fun syncLabel(labelName: String, folderChangeListener: FolderChangeListener) {
		// Acts as a toggle: a folder that is already watched has its thread interrupted and its
		// entry removed, and no new watch starts.
		synchronized(keepAliveThreads) {
			val running = keepAliveThreads.firstOrNull { it.folderName == labelName }
			if (running != null) {
				running.thread.interrupt()
				keepAliveThreads.remove(running)
				return
			}
		}
		val folder = getOpenFolder(labelName) as? IMAPFolder ?: return
		folderChangeListener.setFolder(folder)
		folder.addMessageCountListener(folderChangeListener)
		folder.addMessageChangedListener(folderChangeListener)
		var entry: FolderListenerEntry? = null
		// entry is declared before the lambda so the task gets the entry it must remove. The
		// lambda runs only after start, by which time entry is set.
		entry = FolderListenerEntry(labelName, Thread { FolderIdleTask(this, folder, labelName, entry!!).run() })
		synchronized(keepAliveThreads) {
			keepAliveThreads.add(entry)
		}
		// A daemon thread doesn't keep the JVM running.
		entry.thread.isDaemon = true
		entry.thread.start()
	}

	/**
	 * Creates the folder of the label on the server.
	 */
	override fun saveLabel(label: MailLabel) {
		val folder = getIMAPStore().getFolder(folderNameOf(label))
		// create is called only for a missing folder. A false result throws.
		if (!folder.exists() && !folder.create(Folder.HOLDS_MESSAGES)) {
			throw FolderCreationException(label.name, mailAccount)
		}
	}

	/**
	 * Uploads the label changes of the messages: every folder the message was linked to in the meantime gets
	 * a copy, every folder it was unlinked from loses it.
	 */
	override fun saveMessages(messages: List<MailMessage>) {
		for (message in messages) {
			// Links marked needsUpload are the pending changes.
			val links = mailStorage.labelMessages.getLabelToMessages(message.pk).filter { it.needsUpload }
			// The source folder is a link that is in step and not deleted, or else a deleted
			// pending link. For example, a move from INBOX to Work copies from INBOX into Work,
			// stores Work's new UID, then flags and expunges the INBOX copy and deletes that link.
			val source = mailStorage.labelMessages.getLabelToMessages(message.pk).firstOrNull { !it.needsUpload && !it.deleted }
					?.let { mailStorage.labels.findLabelById(it.fkMailLabel) }
					?: links.firstOrNull { it.deleted }?.let { mailStorage.labels.findLabelById(it.fkMailLabel) }
					?: continue
			for (link in links.filter { !it.deleted }) {
				val target = mailStorage.labels.findLabelById(link.fkMailLabel) ?: continue
				val folder = getOpenFolder(folderNameOf(source))
				try {
					// When no UID comes back from the copy, the link keeps its old UID.
					serverMessage(message, folder)?.let { link.mailUid = (folder as IMAPFolder).copyUIDMessages(arrayOf(it), getIMAPStore().getFolder(folderNameOf(target)))?.firstOrNull()?.uid ?: link.mailUid }
				} finally {
					folder.close(false)
				}
				// The link counts as uploaded even when the message wasn't found in the source
				// folder.
				link.needsUpload = false
				mailStorage.labelMessages.saveLabelToMessage(link)
			}
			for (link in links.filter { it.deleted }) {
				mailStorage.labels.findLabelById(link.fkMailLabel)?.let { label ->
					withServerMessageIn(message, folderNameOf(label)) { it.setFlag(Flags.Flag.DELETED, true) }
				}
			}
			mailStorage.labelMessages.deleteLabelToMessages(links.filter { it.deleted })
		}
	}

	private fun withServerMessageIn(message: MailMessage, folderName: String, action: (Message) -> Unit) {
		// Opens read-write and expunges on close, so a DELETED flag set by action takes effect at
		// once.
		val folder = getOpenFolder(folderName, true)
		try {
			serverMessage(message, folder)?.let(action)
		} finally {
			folder.close(true)
		}
	}

	/**
	 * Finds the message this message answers, in the storage or else in the folder of the message.
	 */
	override fun findParentMessage(account: MailAccount, message: MailMessage, messageHeaders: MailMessage?, thread: MailThread?): MailMessage? {
		// The local storage is searched by Message-ID first. The server search in the message's
		// folder also stores what it finds.
		val inReplyTo = (messageHeaders ?: message).mailInReplyTo ?: return null
		mailStorage.messages.findByMessageId(account.pk, inReplyTo)?.let { return it }
		return findMessage(inReplyTo, folderOf(message))
	}

	override fun deleteLabel(label: MailLabel) {
		val folder = getIMAPStore().getFolder(folderNameOf(label))
		if (folder.exists()) {
			// true also deletes subfolders. The label leaves items even when no server folder
			// existed.
			folder.delete(true)
		}
		mailStorage.labels.items.remove(label)
	}

	/**
	 * Downloads up to [i] messages related to the message (from or to its sender) from the inbox and the sent
	 * folder while [loadedIgnoreAttachments] is true; [callback] receives each.
	 */
	override fun downloadAttachment(mailMessage: MailMessage, i: Int, callback: ((MailMessage) -> Unit)?,
									loadedIgnoreAttachments: BooleanProperty, progressListener: ProgressListener) {
		// Matches messages from or to the sender's address. Each inbox or sent folder is opened
		// read-only, and LoadAndCloseFolder fetches at most 40 matches from it and closes it.
		val address = InternetAddress(mailMessage.mailFrom).address
		val terms = arrayListOf<SearchTerm>(FromStringTerm(address), RecipientStringTerm(Message.RecipientType.TO, address))
		val folders = mailStorage.labels.getSortedLabels(mailAccount.pk).filter { it.isInboxFolder || it.isSentFolder }
		for (label in folders) {
			val folder = getIMAPStore().getFolder(folderNameOf(label))
			folder.open(Folder.READ_ONLY)
			LoadAndCloseFolder(loadedIgnoreAttachments, this, 0, ArrayList(), folder, terms, callback ?: {}, progressListener)()
		}
	}

	override fun getLabel(name: String): MailLabel {
		val folder = getIMAPStore().getFolder(name)
		// The result of create isn't checked before the label is fetched or created.
		if (!folder.exists()) {
			folder.create(Folder.HOLDS_MESSAGES)
		}
		return mailStorage.labels.getOrCreateLabel(mailAccount.pk, folder.fullName, true, false)!!
	}

	override fun renameLabel(label: MailLabel, newName: String) {
		val folder = getIMAPStore().getFolder(folderNameOf(label))
		// A failed rename throws with the new name. On success, label and name both become
		// newName.
		if (!folder.renameTo(getIMAPStore().getFolder(newName))) {
			throw FolderCreationException(newName, mailAccount)
		}
		label.label = newName
		label.name = newName
		mailStorage.labels.addLabel(label)
	}

	override fun addLabel(mailItem: MailMessage, label: MailLabel?) {
		// A null label is ignored. The message is copied from its current folder, which is opened
		// read-only.
		label ?: return
		val folder = getOpenFolder(folderOf(mailItem))
		try {
			serverMessage(mailItem, folder)?.let { folder.copyMessages(arrayOf(it), getIMAPStore().getFolder(folderNameOf(label))) }
		} finally {
			folder.close(false)
		}
	}

	override fun removeLabel(mailItem: MailMessage, label: MailLabel) {
		// Flags the copy in the label's folder as deleted and expunges it.
		withServerMessageIn(mailItem, folderNameOf(label)) { it.setFlag(Flags.Flag.DELETED, true) }
	}

	/**
	 * Ends the connection.
	 */
	override fun close() {
		// Watches are stopped first. The store is cleared under this monitor, so a later getStore
		// reconnects.
		synchronized(keepAliveThreads) {
			keepAliveThreads.forEach { it.thread.interrupt() }
			keepAliveThreads.clear()
		}
		synchronized(this) {
			store?.close()
			store = null
		}
		Logger.getGlobal().info("IMAP connection closed: ${mailAccount.name}")
	}
}
