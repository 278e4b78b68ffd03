/*
 * Callback that writes the edited country, null included, straight into the wrapped postal address
 * without validation.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactStructuredPostalAddress

internal class PostalCountrySetter2(private val postalAddress: ContactStructuredPostalAddress) : (String?) -> Unit {
    override fun invoke(country: String?) {
        postalAddress.country = country
    }

}
