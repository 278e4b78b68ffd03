/*
 * Writes an edited text value, possibly null, into the country field of one postal address.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactStructuredPostalAddress

internal class SetCountryAction(private val structuredPostalAddress: ContactStructuredPostalAddress) :
    (String?) -> Unit {
    override fun invoke(p1: String?) {
        structuredPostalAddress.country = p1
    }
}
