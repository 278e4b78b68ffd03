/*
 * Sorts mails newest first, by passing internalDate to compareValues with mail2 before mail1.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailMessage
import java.util.Comparator

class MailDateComparator : Comparator<MailMessage> {

	override fun compare(mail1: MailMessage, mail2: MailMessage): Int {
		return compareValues(mail2.internalDate, mail1.internalDate)
	}

}
