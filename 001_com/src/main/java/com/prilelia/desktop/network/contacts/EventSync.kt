/*
 * Mirrors the events of one Contact into ContactEvent rows through the ListSyncCallback hooks. A
 * new row gets the contact's pk as its foreign key. Both adds and updates run copyEventFields and
 * then events.addSubobject on the ContactManager singleton, while removals call removeSubobject.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.common.formatting.ListSyncCallback
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactEvent
import com.prilelia.desktop.model.google.contacts.Event
import org.apache.commons.lang.StringUtils

/**
 * Synchronize the events.
 */
class EventSync(private val contact: Contact)
    : ListSyncCallback<Event, ContactEvent> {
    private fun copyEventFields(received: Event, contactEvent: ContactEvent) {
        contactEvent.rel = received.type
        // whenEvent, whenEventEndTime and whenEventValueString all receive the same ISO string. A
        // missing date sets all three to null.
        contactEvent.whenEvent = received.date?.asISOString()
        contactEvent.whenEventEndTime = received.date?.asISOString()
        contactEvent.whenEventValueString = received.date?.asISOString()
    }
    /**
     * Create a new event for one received from Google.
     */
    override fun onAdded(received: Event) {
        val contactEvent = ContactEvent()
        contactEvent.fkContact = contact.pk
        copyEventFields(received, contactEvent)
        ContactManager.getInstance()!!.events.addSubobject(contactEvent)
    }
    /**
     * Update existing event.
     */
    override fun onUpdated(received: Event, inDb: ContactEvent) {
        copyEventFields(received, inDb)
        ContactManager.getInstance()!!.events.addSubobject(inDb)
    }
    /**
     * Removes entry only locally.
     */
    override fun onRemoved(inDb: ContactEvent) {
        ContactManager.getInstance()!!.events.removeSubobject(inDb)
    }
    /**
     * Compares a local event with google ones.
     */
    override fun matches(received: Event, inDb: ContactEvent): Boolean {
        // The date string and the type must both be equal, and these are the same values
        // copyEventFields stores in whenEvent and rel, so a row written here matches its source
        // event; two nulls compare equal in StringUtils.equals.
        return StringUtils.equals(received.date?.asISOString(), inDb.whenEvent) &&
                StringUtils.equals(received.type, inDb.rel)
    }
}
