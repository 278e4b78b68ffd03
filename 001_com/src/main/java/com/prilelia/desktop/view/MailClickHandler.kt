package com.prilelia.desktop.view

import com.prilelia.desktop.model.db.mails.MailThread2
import com.sun.javafx.collections.ObservableListWrapper
import javafx.event.Event
import javafx.event.EventHandler

/**
 * A handler that opens the current message of the email row as a mail thread.
 */
internal class MailClickHandler<T : Event>(private val emailRow: EmailRow) : EventHandler<T> {

	override fun handle(event: T) {
		val message = emailRow.currentMessage
		if (message != null) {
			// Wraps the single message in a one-element thread, with the same message given as the
			// thread's current one.
			emailRow.programSettings.actions.openMailThread(MailThread2(ObservableListWrapper(listOf(message)), message), null, false)
		}
	}

}
