/*
 * Orders mail messages by date, using each message's internal date or, when that is null, its mail
 * date; compareValues puts null dates first.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.desktop.model.db.mails.MailMessage

import java.util.Comparator

class MailDateComparator<T> : Comparator<MailMessage> {
    override fun compare(o1: MailMessage, o2: MailMessage): Int {
        val o1date = o1.internalDate ?: o1.mailDateAsDate
        val o2date = o2.internalDate ?: o2.mailDateAsDate

        return compareValues(o1date, o2date)
    }

}
