/*
 * Maps a phone rel value to its display text via ContactPhoneNumber.getRelLabel, reading the
 * resource bundle from the controller's program settings on each call.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactPhoneNumber

internal class PhoneRelLabelProvider2(private val controller: ContactEditCardDAVController) : (String) -> String {
    override fun invoke(rel: String): String {
        return ContactPhoneNumber.getRelLabel(
                controller.programSettings.resourceBundle,
                rel
        )
    }
}
