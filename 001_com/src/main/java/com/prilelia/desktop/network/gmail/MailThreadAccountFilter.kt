/*
 * Keeps the mail threads whose account key equals the holder's account pk.
 */
package com.prilelia.desktop.network.gmail

import com.prilelia.desktop.model.db.mails.MailThread

class MailThreadAccountFilter(private val accountHolder: AccountHolder) : (MailThread) -> Boolean {

    override fun invoke(thread: MailThread): Boolean {
        return (thread.fkMailAccount == accountHolder.account.pk)
    }
}
