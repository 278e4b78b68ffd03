/*
 * Callable that sets the bound postal address's primary flag. Only this one address is changed.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactStructuredPostalAddress

internal class PostalAddressPrimSetter(
    private val address: ContactStructuredPostalAddress
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        address.prim = value
    }
}
