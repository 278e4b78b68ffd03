/*
 * Parses one fetched message with its UID into a stored mail message. SaveMessagesTask calls it
 * from parallel stream threads.
 */
package com.prilelia.desktop.network.imap

import com.prilelia.desktop.model.db.mails.MailMessage
import java.util.logging.Logger
import javax.mail.MessageRemovedException

/**
 * Loads a message itself.
 */
internal class MessageLoader(
	private val loadedMessages: MutableList<MailMessage>, private val sync: IMAPSync,
	private val folder: javax.mail.Folder,
	private val pendingByUid: MutableMap<Long, LabelMessageRef>) : (FetchedMessage) -> kotlin.Unit {
	override fun invoke(message: FetchedMessage) {
		try {
			// loadedMessages must accept concurrent adds. A message deleted on the server in the
			// meantime is logged and skipped, and its UID stays in pendingByUid.
			loadedMessages.add(sync.toMailMessage(message.message, false, true, false, folder, null, true, message.uid))
			// The message has been loaded, so it is no longer pending.
			pendingByUid.remove(message.uid)
		} catch (e: MessageRemovedException) {
			Logger.getGlobal().warning("Message was already removed when loading it during the sync.")
		}

	}

}
