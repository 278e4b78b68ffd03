/*
 * Callback that writes the edited free label, null included, straight into the wrapped postal
 * address without validation.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactStructuredPostalAddress

internal class PostalLabelSetter(private val postalAddress: ContactStructuredPostalAddress) : (String?) -> Unit {
    override fun invoke(newValue: String?) {
        postalAddress.label = newValue
    }
}
