package com.prilelia.desktop.network.imap

import com.sun.mail.gimap.GmailMessage
import java.util.logging.Logger
import javax.mail.MessageRemovedException

/**
 * Listener that splits the loaded messages into ones that need to be loaded and ones that only need to have their
 * flags and labels updated.
 */
internal class MessageFlagSync(
	private val folder: javax.mail.Folder,
	private val pendingByUid: MutableMap<Long, LabelMessageRef>,
	private val sync: IMAPSync,
	private val newMessages: java.util.ArrayList<javax.mail.Message>) :
	(javax.mail.Message) -> Unit {
	override fun invoke(message: javax.mail.Message) {
		try {
			// The folder must support UIDs; the cast throws otherwise.
			val uid = (folder as javax.mail.UIDFolder).getUID(message)
			// Removing the entry marks its link as still on the server; the caller deletes what
			// remains.
			val pendingRef = pendingByUid.remove(uid)
			if (pendingRef != null) {
				// The message is already in the local database.
				val storedMessage = sync.mailStorage.messages.getByPk(pendingRef.messagePk)
				if (storedMessage != null) {
					try {
						// Update the message flags, and store the mail in the database.
						if (storedMessage.setFlagsFrom(message.flags)) {
							sync.mailStorage.messages.save(storedMessage)
						} else {
							// The flags are unchanged, only check the labels.
							if (message is GmailMessage) {
								if (storedMessage.setLabelsFrom(message, sync.mailAccount, folder)) {
									sync.mailStorage.messages.save(storedMessage)
								}
							}
						}
					} catch (e: MessageRemovedException) {
						Logger.getGlobal().warning("Message has been removed, flags cannot be set.")
					}

				}
			} else {
				// It wasn't pending, so it is a new message.
				Logger.getGlobal().info("New email " + uid)
				newMessages.add(message)
			}
		} catch (e: javax.mail.MessageRemovedException) {
			Logger.getGlobal().info(e.localizedMessage)
		}

	}
}
