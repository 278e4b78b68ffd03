package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailMessage
import kotlin.comparisons.compareValues

/**
 * Orders mail messages by their internal date, most recent first.
 */
class MailDateComparator2<T> : java.util.Comparator<T> {
    /**
     * Arguments are swapped so later internalDate sorts first. For example, dates 5 and 9 order as
     * 9, then 5. Non-MailMessage elements fail the cast.
     */
    override fun compare(o1: T, o2: T): Int {
        val o1Message = o1 as MailMessage
        val o2Message = o2 as MailMessage

        // most recent on top
        return comparisonLogic(o2Message, o1Message)
    }

    private fun comparisonLogic(m1: MailMessage, m2: MailMessage): Int {
        return compareValues(m1.internalDate, m2.internalDate)
    }
}
