/*
 * Callback that stores the chosen mail class, null included, straight on the wrapped postal
 * address without validation.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactStructuredPostalAddress

internal class PostalMailClassSetter(private val postalAddress: ContactStructuredPostalAddress) : (String?) -> Unit {
    override fun invoke(postalClass: String?) {
        postalAddress.mailClass = postalClass
    }
}
