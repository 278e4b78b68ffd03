/*
 * Looks up a name in one Exchange account's directory and offers each contact found to the sink,
 * which decides whether it goes into the shared results list. Controllers are kept per account pk
 * in the owner and created on first use.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.view.contacts.ContactDetails
import com.prilelia.desktop.view.edit.MatchingContactSink
import microsoft.exchange.webservices.data.core.enumeration.search.ResolveNameSearchLocation

internal class ExchangeNameResolver(private val owner: ContactManager, private val name: String, private val callback: MatchingContactSink<ContactDetails>, private val results: MutableList<ContactDetails>) : (Account) -> Unit {
    override fun invoke(exchangeAccount: Account) {

        // The controller is created outside the try, so a failure in createAccountController
        // reaches the caller instead of being caught below.
        var controller = owner.accountControllers[exchangeAccount.pk]
        if (controller == null) {
            controller = owner.createAccountController(exchangeAccount)
            owner.accountControllers[exchangeAccount.pk] = controller
        }
        try {
            val contacts = arrayListOf<ContactDetails>()
            // DirectoryOnly restricts the lookup to the directory rather than the account's own
            // contact folders.
            controller.resolveContactNames(name, ResolveNameSearchLocation.DirectoryOnly, contacts)
            for (c in contacts) {
                this.callback.addMatchingContactObjects(
                        c, this.results, name)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // a failing controller is dropped so that it is created anew next time
            owner.accountControllers.remove(exchangeAccount.pk)
        }
    }
}
