package com.prilelia.desktop.network.mail

import com.prilelia.desktop.model.db.mails.MailMessage

/**
 * Receives batches of messages; an implementation gets the whole list in one call.
 */
interface MailMessagesListener {

	/**
	 * Receives a list of mail messages.
	 */
	fun onMessages(messages: List<MailMessage>)

}
