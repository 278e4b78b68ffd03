/*
 * Callback that writes the edited postcode, null included, straight into the wrapped postal
 * address without validation.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactStructuredPostalAddress

internal class PostalPostcodeSetter(private val postalAddress: ContactStructuredPostalAddress) : (String?) -> Unit {
    override fun invoke(postcode: String?) {
        postalAddress.postcode = postcode
    }
}
