/*
 * Creates a controller for an Exchange account and stores it in the owner's controller map under
 * the account's pk, replacing any earlier one.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.model.db.Account

internal class ExchangeAccountRegistrar(private val owner: ContactManager) : (Account) -> Unit {
    override fun invoke(exchangeAccount: Account) {
        owner.accountControllers[exchangeAccount.pk] = owner.createAccountController(exchangeAccount)
    }
}
