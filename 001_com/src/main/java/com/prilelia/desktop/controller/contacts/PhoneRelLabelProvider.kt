/*
 * Turns a phone rel key into its display label using ContactPhoneNumber.getRelLabel and the
 * program's resource bundle.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactPhoneNumber

internal class PhoneRelLabelProvider(private val editController: ContactEditController) : (String) -> String {
    override fun invoke(rel: String): String {
        return ContactPhoneNumber.getRelLabel(editController.programSettings.resourceBundle, rel)
    }
}
