/*
 * Creates a fresh ContactPhoneNumber with default constructor values on every invocation.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactPhoneNumber

internal object PhoneNumberFactory : () -> ContactPhoneNumber {
    override fun invoke(): ContactPhoneNumber = ContactPhoneNumber()
}
