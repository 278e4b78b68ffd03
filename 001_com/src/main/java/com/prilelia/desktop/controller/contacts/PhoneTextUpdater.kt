/*
 * Callback that writes the edited, possibly null number text into the bound ContactPhoneNumber.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactPhoneNumber

internal class PhoneTextUpdater(private val phoneNumber: ContactPhoneNumber) : (String?) -> Unit {
    override fun invoke(p1: String?) {
        phoneNumber.text = p1
    }
}
