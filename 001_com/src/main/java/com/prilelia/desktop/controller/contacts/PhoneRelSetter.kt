/*
 * Callback that stores the chosen rel, null included, on the wrapped ContactPhoneNumber without
 * checks.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactPhoneNumber

internal class PhoneRelSetter(private val phoneNumber: ContactPhoneNumber) : (String?) -> Unit {
    override fun invoke(newValue: String?) {
        phoneNumber.rel = newValue
    }
}
