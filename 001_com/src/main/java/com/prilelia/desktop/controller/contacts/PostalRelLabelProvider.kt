/*
 * Turns a postal rel value into display text via ContactStructuredPostalAddress.getRelLabel, using
 * the controller's resource bundle fetched anew on every call.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactStructuredPostalAddress

internal class PostalRelLabelProvider(private val controller: ContactEditCardDAVController) : (String) -> String {
    override fun invoke(rel: String): String {
        return ContactStructuredPostalAddress.getRelLabel(
                controller.programSettings.resourceBundle,
                rel
        )
    }
}
