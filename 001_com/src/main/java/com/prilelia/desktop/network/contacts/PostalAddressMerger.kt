/*
 * Merges received postal addresses into one contact's ContactStructuredPostalAddress rows in the
 * postalAddresses cache. copyPostalAddress overwrites every stored field from the received
 * address. It is used both for new rows, which are keyed to the contact first, and for matched
 * rows, which are then passed back through addSubobject. Stored rows are removed with the cache's
 * remove call.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactStructuredPostalAddress
import com.prilelia.desktop.model.google.contacts.Address
import com.prilelia.common.formatting.ListSyncCallback
import org.apache.commons.lang.StringUtils

/**
 * Merges postal addresses.
 */
class PostalAddressMerger(private val contact: Contact) : ListSyncCallback<Address, ContactStructuredPostalAddress> {

    private fun copyPostalAddress(received: Address,
                                  contactStructuredPostalAddress: ContactStructuredPostalAddress) {
        contactStructuredPostalAddress.rel = ContactStructuredPostalAddress.fromPeopleAPIToRel(received.type)
        // Missing metadata leaves prim false rather than carrying a null.
        contactStructuredPostalAddress.prim = received.metadata?.primary ?: false
        contactStructuredPostalAddress.street = received.streetAddress
        contactStructuredPostalAddress.pobox = received.poBox
        contactStructuredPostalAddress.city = received.city
        contactStructuredPostalAddress.region = received.region
        contactStructuredPostalAddress.postcode = received.postalCode
        contactStructuredPostalAddress.country = received.country
        contactStructuredPostalAddress.countryCode = received.countryCode
        contactStructuredPostalAddress.extendedAddress = received.extendedAddress
        contactStructuredPostalAddress.formattedAddress = received.formattedValue
    }

    override fun onAdded(received: Address) {
        ContactStructuredPostalAddress().also {
            // fkContact is set before the copy and the addSubobject call, so the new row is
            // already tied to the contact when the cache receives it.
            it.fkContact = contact.pk
            copyPostalAddress(received, it)
            (ContactManager.getInstance()!!.postalAddresses).addSubobject(it)
        }
    }

    override fun onUpdated(received: Address, contactStructuredPostalAddress: ContactStructuredPostalAddress) {
        // A matched row has all its fields replaced, so a field the received address lacks becomes
        // null in the stored row as well.
        copyPostalAddress(received, contactStructuredPostalAddress)
        ContactManager.getInstance()!!.postalAddresses.addSubobject(contactStructuredPostalAddress)
    }

    override fun onRemoved(inDb: ContactStructuredPostalAddress) {
        ContactManager.getInstance()!!.postalAddresses.remove(inDb)
    }

    /**
     * Pairing compares the received type string with the stored rel, treating two nulls as equal.
     * Two received addresses of the same type, for example both home, both match any stored row
     * whose rel is home.
     */
    override fun matches(received: Address, inDb: ContactStructuredPostalAddress) = StringUtils.equals(received.type, inDb.rel)
}
