/*
 * Callable that sets the bound postal address's extended address. Unlike the street and city
 * setters, it does not refresh any formatted address.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactStructuredPostalAddress

internal class ExtendedAddressSetter(
    private val address: ContactStructuredPostalAddress
) : (String?) -> Unit {
    override fun invoke(value: String?) {
        address.extendedAddress = value
    }
}
