/*
 * Callback that stores the chosen rel, null included, on the wrapped postal address without
 * validation.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactStructuredPostalAddress

internal class PostalRelSetter(private val postalAddress: ContactStructuredPostalAddress) : (String?) -> Unit {
    override fun invoke(newValue: String?) {
        postalAddress.rel = newValue
    }
}
