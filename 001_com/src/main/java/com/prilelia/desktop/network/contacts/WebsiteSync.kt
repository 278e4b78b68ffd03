/*
 * Mirrors the websites of one Contact into ContactWebsite rows through the ListSyncCallback hooks.
 * A new row gets the contact's pk as its foreign key. Adds and updates both run copyWebsiteFields
 * and then websites.addSubobject on the ContactManager singleton, while removals call
 * removeSubobject.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.common.formatting.ListSyncCallback
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactWebsite
import com.prilelia.desktop.model.google.contacts.Url
import org.apache.commons.lang.StringUtils

/**
 * Synchronize the websites.
 */
class WebsiteSync(private val contact: Contact)
    : ListSyncCallback<Url, ContactWebsite> {
    private fun copyWebsiteFields(received: Url, contactWebsite: ContactWebsite) {
        contactWebsite.href = received.value
        contactWebsite.label = received.type
        contactWebsite.prim = received.metadata?.primary ?: false
        // rel stores the received formattedType, while label above stores the raw type.
        contactWebsite.rel = received.formattedType
    }
    /**
     * Create a new website for one received from Google.
     */
    override fun onAdded(received: Url) {
        val contactWebsite = ContactWebsite()
        contactWebsite.fkContact = contact.pk
        copyWebsiteFields(received, contactWebsite)
        ContactManager.getInstance()!!.websites.addSubobject(contactWebsite)
    }
    /**
     * Update existing website.
     */
    override fun onUpdated(received: Url, inDb: ContactWebsite) {
        copyWebsiteFields(received, inDb)
        ContactManager.getInstance()!!.websites.addSubobject(inDb)
    }
    /**
     * Removes entry only locally.
     */
    override fun onRemoved(inDb: ContactWebsite) {
        ContactManager.getInstance()!!.websites.removeSubobject(inDb)
    }
    /**
     * Compares a local website with google ones.
     */
    override fun matches(received: Url, inDb: ContactWebsite): Boolean {
        // All three compared values are the ones copyWebsiteFields stored in href, label and rel,
        // so a row written here matches its source. A change to any of them, such as a new type on
        // the same URL, leaves the stored row unmatched.
        return StringUtils.equals(received.value, inDb.href) &&
                StringUtils.equals(received.type, inDb.label) &&
                StringUtils.equals(received.formattedType, inDb.rel)
    }
}
