/*
 * Writes an edited text value, possibly null, into the city field of one postal address.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactStructuredPostalAddress

internal class SetCityAction(private val structuredPostalAddress: ContactStructuredPostalAddress) :
    (String?) -> Unit {
    override fun invoke(p1: String?) {
        structuredPostalAddress.city = p1
    }
}
