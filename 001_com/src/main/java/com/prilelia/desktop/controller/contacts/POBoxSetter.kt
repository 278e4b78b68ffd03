package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactStructuredPostalAddress

/**
 * Stores the PO box as given; it does not refresh the formatted address.
 */
internal class POBoxSetter(
    private val address: ContactStructuredPostalAddress
) : (String?) -> Unit {
    override fun invoke(value: String?) {
        address.pobox = value
    }
}
