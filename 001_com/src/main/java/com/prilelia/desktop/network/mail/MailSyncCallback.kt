/*
 * Receives messages one at a time and adds each to a list shown in the UI, re-sorting the whole
 * list by date afterwards, newest first or oldest first according to the flag given at
 * construction.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.model.db.mails.MailMessageList
import javafx.application.Platform
import javafx.collections.ObservableList

internal class MailSyncCallback(private val messages: ObservableList<MailMessage>, private val newestFirst: Boolean) : (MailMessage) -> Unit {
    override fun invoke(m: MailMessage) {
        // The list is shown in the UI, so it is changed on the FX thread.
        Platform.runLater {
            addMessage(messages, m, newestFirst)
        }
    }

    /**
     * Adds through the MailMessageList wrapper; a list with a single entry is left unsorted.
     */
    private fun addMessage(messages: ObservableList<MailMessage>, m: MailMessage, newestFirst: Boolean) {
        (MailMessageList(messages)).add(m)
        if (newestFirst) {
            if (messages.size > 1) {
                messages.sortWith(NewestFirstComparator<MailMessage>())
            }
        } else {
            if (messages.size > 1) {
                messages.sortWith(OldestFirstComparator<MailMessage>())
            }
        }
    }
}
