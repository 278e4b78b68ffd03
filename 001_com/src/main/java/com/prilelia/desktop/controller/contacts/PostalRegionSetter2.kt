/*
 * Callback that writes the edited region, null included, straight into the wrapped postal address
 * without validation.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactStructuredPostalAddress

internal class PostalRegionSetter2(private val postalAddress: ContactStructuredPostalAddress) : (String?) -> Unit {
    override fun invoke(region: String?) {
        postalAddress.region = region
    }
}
