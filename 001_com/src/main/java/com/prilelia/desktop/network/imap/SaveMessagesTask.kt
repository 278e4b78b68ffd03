/*
 * Parses and stores one batch of fetched messages, then informs listeners. Messages are converted
 * in parallel through MessageLoader into a synchronized list, and the notifications run later on
 * the JavaFX thread.
 */
package com.prilelia.desktop.network.imap

import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.network.mail.MailManager
import java.util.Collections
import java.util.logging.Logger
import javafx.application.Platform

/**
 * Message callback performing the parsing and saving.
 */
internal class SaveMessagesTask(private val sync: IMAPSync, private val folder: javax.mail.Folder, private val pendingByUid: MutableMap<Long, LabelMessageRef>) :
	(List<FetchedMessage>) -> Unit {
	override fun invoke(messages: List<FetchedMessage>) {
		Logger.getGlobal().info("Saving emails")
		val loadedMessages = Collections.synchronizedList(ArrayList<MailMessage>())
		// forEach returns only after every message is parsed, so the list is complete before it is
		// posted.
		messages.toList().stream().parallel().forEach(MessageLoader(loadedMessages, sync, folder, pendingByUid))
		Platform.runLater {persistLoaded(messages, loadedMessages) }
	}

	private fun persistLoaded(messages: List<FetchedMessage>, loadedMessages: MutableList<MailMessage>?) {
		// Report there has been a change in the messages set.
		MailManager.getMailStorage().messagesChangedNotifier.notifyListeners()

		// Notify about the loaded messages.
		if (messages.size > 0) {
			// Listeners receive loaded messages only for a non-empty batch.
			MailManager.getMailStorage().messageListeners.notifyAll(loadedMessages!!)
		}
	}
}
