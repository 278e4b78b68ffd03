/*
 * Counts the messages in the list whose seen flag equals false, walking the whole list on each
 * call.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailMessage
import javafx.collections.ObservableList

class UnseenMailCounter(private val list: ObservableList<MailMessage>) : () -> Int {

    override fun invoke(): Int {
        var count = 0
        list.forEach { if (it.seen == false) count++ }
        return count
    }
}
