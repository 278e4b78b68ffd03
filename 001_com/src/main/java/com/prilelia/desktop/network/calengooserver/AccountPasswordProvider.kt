/*
 * Supplies the stored password of one account to PasswordAuthenticator, keyed by "account" plus
 * the account's pk.
 */
package com.prilelia.desktop.network.calengooserver

import com.prilelia.desktop.model.db.Account

internal class AccountPasswordProvider(private val account: Account): PasswordAuthenticator(
        "account" + account.pk
) {
    override fun getPassword(realm: String): String {
        return account.getPassword(null)
    }
}
