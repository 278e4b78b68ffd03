/*
 * Maps a stored phone number to an EWS PhoneNumberKey by enum name; the label must exactly match a
 * constant name, or valueOf throws IllegalArgumentException.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.model.db.ContactPhoneNumber
import microsoft.exchange.webservices.data.core.enumeration.property.PhoneNumberKey

internal object ContactPhoneNumberToKey : (ContactPhoneNumber) -> PhoneNumberKey {
    override fun invoke(contactPhoneNumber: ContactPhoneNumber): PhoneNumberKey {
        return PhoneNumberKey.valueOf(contactPhoneNumber.label)
    }
}
