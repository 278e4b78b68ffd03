/*
 * Collects name-lookup matches by appending every offered contact to the given result list without
 * filtering; with a null list nothing happens.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.view.contacts.ContactDetails
import com.prilelia.desktop.view.edit.MatchingContactSink

class ContactListAdder internal constructor() : MatchingContactSink<ContactDetails> {
    override fun addMatchingContactObjects(contact: ContactDetails, futureContacts: MutableList<ContactDetails>?, snipet: String?) {
        futureContacts?.add(contact)
    }
}
