/*
 * Sorts messages oldest first by internalDate, falling back to mailDateAsDate; compareValues puts
 * messages with no date first.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.desktop.model.db.mails.MailMessage
import java.util.Comparator

class OldestFirstComparator<T> : Comparator<MailMessage> {
    override fun compare(o: MailMessage, o1: MailMessage): Int {
        val internalDateO = o.internalDate ?: o.mailDateAsDate
        val internalDateO1 = o1.internalDate ?: o1.mailDateAsDate
        return compareValues(internalDateO, internalDateO1)
    }
}
