/*
 * Callback that writes the edited house name, null included, straight into the wrapped postal
 * address without validation.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactStructuredPostalAddress

internal class PostalHousenameSetter(private val postalAddress: ContactStructuredPostalAddress) : (String?) -> Unit {
    override fun invoke(housename: String?) {
        postalAddress.housename = housename
    }
}
