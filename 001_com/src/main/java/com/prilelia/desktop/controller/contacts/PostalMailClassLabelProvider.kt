/*
 * Turns a mail class value into display text via ContactStructuredPostalAddress.getMailClassLabel,
 * using the controller's resource bundle fetched anew on every call.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactStructuredPostalAddress

internal class PostalMailClassLabelProvider(private val controller: ContactEditCardDAVController) : (String) -> String {
    override fun invoke(rel: String): String {
        return ContactStructuredPostalAddress.getMailClassLabel(
                controller.programSettings.resourceBundle,
                rel
        )
    }

}
