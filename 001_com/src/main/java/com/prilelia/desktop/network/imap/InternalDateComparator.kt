package com.prilelia.desktop.network.imap

import com.prilelia.desktop.model.db.mails.MailMessage

/**
 * Sorts messages from the newest to the oldest ones.
 */
internal class InternalDateComparator<in T> : Comparator<MailMessage> {
	override fun compare(o1: MailMessage, o2: MailMessage): Int {
		// A null date compares smallest, so undated messages sort after dated ones.
		return compareValues(o2.internalDate, o1.internalDate)
	}
}
