/*
 * Predicate that keeps sender addresses whose fkMailAccount equals the account's pk.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailSenderAddress

internal class MailSenderAccountFilter(private val account: MailAccount) : Function1<MailSenderAddress, Boolean> {
    override fun invoke(senderAddress: MailSenderAddress) = senderAddress.fkMailAccount == account.pk
}
