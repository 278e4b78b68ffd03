package com.prilelia.desktop.network.gmail

import com.prilelia.desktop.model.db.mails.MailAccount

/**
 * Holds the mail account whose items a filter matches.
 */
interface AccountHolder {
    val account: MailAccount
}
