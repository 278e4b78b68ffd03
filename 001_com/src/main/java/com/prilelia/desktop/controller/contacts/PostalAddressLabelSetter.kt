/*
 * Callable that stores a nullable label on the bound postal address, untrimmed, with no recompute.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactStructuredPostalAddress

internal class PostalAddressLabelSetter(
    private val address: ContactStructuredPostalAddress
) : (String?) -> Unit {
    override fun invoke(value: String?) {
        address.label = value
    }
}
