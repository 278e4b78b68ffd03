/*
 * Callable that stores a nullable rel value on the bound postal address, with no validation here.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactStructuredPostalAddress

internal class PostalAddressRelSetter(
    private val address: ContactStructuredPostalAddress
) : (String?) -> Unit {
    override fun invoke(value: String?) {
        address.rel = value
    }
}
