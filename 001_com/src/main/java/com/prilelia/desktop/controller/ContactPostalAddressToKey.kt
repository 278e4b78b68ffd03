/*
 * Maps a stored postal address to an EWS PhysicalAddressKey through its label; a label that is not
 * exactly a constant name makes valueOf throw IllegalArgumentException.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.model.db.ContactStructuredPostalAddress
import microsoft.exchange.webservices.data.core.enumeration.property.PhysicalAddressKey

internal object ContactPostalAddressToKey : (ContactStructuredPostalAddress) -> PhysicalAddressKey {
    override fun invoke(contactStructuredPostalAddress: ContactStructuredPostalAddress): PhysicalAddressKey {
        return PhysicalAddressKey.valueOf(contactStructuredPostalAddress.label)
    }
}
