/*
 * Replaces one physical address entry of the referenced Exchange contact, picked by key, with a
 * converted postal address, or removes it for null.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.model.db.ContactStructuredPostalAddress
import kotlin.jvm.internal.Ref
import kotlin.jvm.functions.Function2
import microsoft.exchange.webservices.data.core.enumeration.property.PhysicalAddressKey
import microsoft.exchange.webservices.data.core.service.item.Contact

private class ContactPhysicalAddressSetter(private val contact: Ref.ObjectRef<Contact>) : Function2<PhysicalAddressKey, ContactStructuredPostalAddress?, Unit> {
    override fun invoke(key: PhysicalAddressKey, value: ContactStructuredPostalAddress?) {
        // The key is cleared first, so a null value leaves no entry and a non-null value replaces
        // any old one.
        contact.element.physicalAddresses.setPhysicalAddress(key, null)
        contact.element.physicalAddresses.setPhysicalAddress(key, value?.asPhysicalAddressEntry())
    }
}
