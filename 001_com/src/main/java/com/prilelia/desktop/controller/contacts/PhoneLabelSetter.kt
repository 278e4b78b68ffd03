/*
 * Callback that copies an edited phone label, null included, into the wrapped ContactPhoneNumber
 * unchanged.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactPhoneNumber

internal class PhoneLabelSetter(private val phoneNumber: ContactPhoneNumber) : (String?) -> Unit {
    override fun invoke(newValue: String?) {
        phoneNumber.label = newValue
    }
}
