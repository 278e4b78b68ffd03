/*
 * Turns a postal-address relation key into display text, looking it up in the controller's
 * resource bundle through ContactStructuredPostalAddress.getRelLabel.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactStructuredPostalAddress

internal class PostalAddressRelLabeler(private val controller: ContactEditController) :
    (String) -> String {
    override fun invoke(rel: String): String {
        return ContactStructuredPostalAddress.getRelLabel(
            controller.programSettings.resourceBundle,
            rel
        )
    }
}
