/*
 * Pushes one phone number into an EWS Contact that is held in a Ref, under the given key; a null
 * number passes null text to setPhoneNumber.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.model.db.ContactPhoneNumber
import kotlin.jvm.internal.Ref
import microsoft.exchange.webservices.data.core.enumeration.property.PhoneNumberKey
import microsoft.exchange.webservices.data.core.service.item.Contact

internal class ContactPhoneNumberSetter(private val contactRef: Ref.ObjectRef<Contact>) : (PhoneNumberKey, ContactPhoneNumber?) -> Unit {
    override fun invoke(phoneNumberKey: PhoneNumberKey, number: ContactPhoneNumber?) {
        // The Ref is read on every call, so changing its element makes later calls target the new
        // contact.
        val contact = contactRef.element
        contact.phoneNumbers.setPhoneNumber(phoneNumberKey, number?.text)
    }
}
