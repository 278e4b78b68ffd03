/*
 * Inserts each received message at index 0 of the wrapped list, so the newest arrival shows first.
 */
package com.prilelia.desktop.network.imap

import com.prilelia.desktop.model.db.mails.MailMessage
import com.sun.javafx.collections.ObservableListWrapper
import javafx.application.Platform

internal class MailListPrepender(private val messageList: ObservableListWrapper<MailMessage>):(MailMessage)->Unit {

	override fun invoke(mailMessage: MailMessage) {
		// The insert is queued on the JavaFX thread, so invoke returns before the list changes.
		Platform.runLater {
			insertAtTop(messageList, mailMessage)
		}
	}

	private fun insertAtTop(result: ObservableListWrapper<MailMessage>, mailMessage: MailMessage) {
		result.add(0, mailMessage)
	}

}
