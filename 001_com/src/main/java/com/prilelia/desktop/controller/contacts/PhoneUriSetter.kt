/*
 * Callback that writes an edited Uri, null included, into the wrapped ContactPhoneNumber
 * unchanged.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactPhoneNumber

internal class PhoneUriSetter(private val phoneNumber: ContactPhoneNumber) : (String?) -> Unit {
    override fun invoke(newValue: String?) {
        phoneNumber.uri = newValue
    }
}
