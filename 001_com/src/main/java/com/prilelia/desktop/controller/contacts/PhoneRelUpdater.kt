/*
 * Callback that writes the chosen, possibly null rel value into the bound ContactPhoneNumber.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactPhoneNumber

internal class PhoneRelUpdater(private val phoneNumber: ContactPhoneNumber) : (String?) -> Unit {
    override fun invoke(p1: String?) {
        phoneNumber.rel = p1
    }
}
