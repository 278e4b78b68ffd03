/*
 * Predicate that is true when a thread's fkMailAccount equals the account's pk; used with removeIf
 * during account deletion.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailThread

internal class ThreadAccountFilter(private val account: MailAccount): (MailThread) -> Boolean {
    override fun invoke(thread: MailThread): Boolean {
        return thread.fkMailAccount == account.pk
    }
}
