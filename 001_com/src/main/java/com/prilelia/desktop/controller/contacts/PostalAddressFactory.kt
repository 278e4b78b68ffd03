/*
 * Factory that returns a new, default-constructed postal address on every call, never a shared
 * instance.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactStructuredPostalAddress

internal object PostalAddressFactory : () -> ContactStructuredPostalAddress {
    override fun invoke(): ContactStructuredPostalAddress {
        return ContactStructuredPostalAddress()
    }
}
