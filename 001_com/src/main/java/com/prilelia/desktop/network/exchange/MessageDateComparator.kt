/*
 * Expects every element to be a MailMessage, since both casts fail otherwise.
 */
package com.prilelia.desktop.network.exchange

import com.prilelia.desktop.model.db.mails.MailMessage
import kotlin.comparisons.compareValues

// Sorts messages by date, newest first.
@Suppress("unused")
class MessageDateComparator<T> : Comparator<T> {

    /**
     * Nulls, if present, sort last.
     */
    override fun compare(o1: T, o2: T) = compareValues((o2 as MailMessage).internalDate, (o1 as MailMessage).internalDate)

}
