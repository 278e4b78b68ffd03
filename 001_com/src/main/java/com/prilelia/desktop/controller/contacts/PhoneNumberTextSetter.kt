/*
 * Copies each edited string into the text of the bound ContactPhoneNumber.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactPhoneNumber

internal class PhoneNumberTextSetter(
        private val number: ContactPhoneNumber) : (String) -> Unit {
    override fun invoke(s: String) {
        number.text = s
    }
}
