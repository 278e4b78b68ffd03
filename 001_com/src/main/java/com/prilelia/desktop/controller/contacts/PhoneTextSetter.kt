/*
 * Callback that writes edited phone number text, null included, into the wrapped
 * ContactPhoneNumber unchanged.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactPhoneNumber

internal class PhoneTextSetter(private val phoneNumber: ContactPhoneNumber) : (String?) -> Unit {
    override fun invoke(newValue: String?) {
        phoneNumber.text = newValue
    }
}
