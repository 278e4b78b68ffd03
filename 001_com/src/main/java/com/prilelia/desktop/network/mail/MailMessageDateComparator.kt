/*
 * Orders messages newest first by swapping the arguments; a message with a null internalDate sorts
 * after dated ones.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.desktop.model.db.mails.MailMessage

internal class MailMessageDateComparator<T> : Comparator<MailMessage> {
    override fun compare(o1: MailMessage, o2: MailMessage) = compareValues(o2.internalDate, o1.internalDate)
}
