/*
 * Merges received phone numbers into one contact's ContactPhoneNumber rows in the phoneNumbers
 * cache. Received and stored entries are paired by number text alone. A new number becomes a row
 * keyed to the contact, and a paired row is overwritten from the received data and handed back
 * through addSubobject. A stored row left over is removed with remove.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.common.formatting.ListSyncCallback
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactPhoneNumber
import com.prilelia.desktop.model.google.contacts.PhoneNumber
import org.apache.commons.lang.StringUtils

/**
 * Merges phone numbers.
 */
class PhoneNumberMerger(private val contact: Contact) : ListSyncCallback<PhoneNumber, ContactPhoneNumber> {

    private fun copyPhoneNumber(received: PhoneNumber,
                                contactPhoneNumber: ContactPhoneNumber) {
        // The received type feeds both fields: rel gets it through fromPeopleAPIToRel, and label
        // keeps the raw string.
        contactPhoneNumber.rel = ContactPhoneNumber.fromPeopleAPIToRel(received.type)
        contactPhoneNumber.label = received.type
        contactPhoneNumber.uri = received.canonicalForm
        // A number with no metadata is stored as not primary.
        contactPhoneNumber.prim = received.metadata?.primary ?: false
        contactPhoneNumber.text = received.value
    }

    override fun onAdded(received: PhoneNumber) {
        ContactPhoneNumber().also {
            // fkContact is set before copying and adding, so the cache receives a row already tied
            // to the contact.
            it.fkContact = contact.pk
            copyPhoneNumber(received, it)
            (ContactManager.getInstance()!!.phoneNumbers).addSubobject(it)
        }
    }

    override fun onUpdated(received: PhoneNumber,
                           contactPhoneNumber: ContactPhoneNumber) {
        copyPhoneNumber(received, contactPhoneNumber)
        ContactManager.getInstance()!!.phoneNumbers.addSubobject(contactPhoneNumber)
    }

    override fun onRemoved(inDb: ContactPhoneNumber) {
        ContactManager.getInstance()!!.phoneNumbers.remove(inDb)
    }

    override fun matches(received: PhoneNumber, inDb: ContactPhoneNumber): Boolean {
        // StringUtils.equals treats two nulls as equal. A number whose type changed but whose
        // value did not still matches its stored row, while a changed value matches nothing.
        return (StringUtils.equals(received.value, inDb.text)
                )
    }
}
