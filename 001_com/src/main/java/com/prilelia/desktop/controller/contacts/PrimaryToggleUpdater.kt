/*
 * Callback that stores the primary checkbox state as prim on the bound ContactPhoneNumber.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactPhoneNumber

internal class PrimaryToggleUpdater(private val phoneNumber: ContactPhoneNumber) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        phoneNumber.prim = p1
    }
}
