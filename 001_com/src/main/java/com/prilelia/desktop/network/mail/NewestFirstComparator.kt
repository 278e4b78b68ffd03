/*
 * Sorts messages newest first by internalDate, falling back to mailDateAsDate; the swapped
 * arguments reverse the order and put messages with no date last.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.desktop.model.db.mails.MailMessage
import java.util.Comparator

class NewestFirstComparator<T> : Comparator<MailMessage> {
    override fun compare(o: MailMessage, o1: MailMessage): Int {
        val internalDateO = o1.internalDate ?: o1.mailDateAsDate
        val internalDateO1 = o.internalDate ?: o.mailDateAsDate
        return compareValues(internalDateO, internalDateO1)
    }
}
