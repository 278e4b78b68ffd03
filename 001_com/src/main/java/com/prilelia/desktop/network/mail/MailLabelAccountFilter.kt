/*
 * Predicate that keeps only labels whose fkMailAccount equals the account's pk.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailLabel

internal class MailLabelAccountFilter(private val account: MailAccount) : Function1<MailLabel, Boolean> {
    override fun invoke(label: MailLabel) = label.fkMailAccount == account.pk
}
