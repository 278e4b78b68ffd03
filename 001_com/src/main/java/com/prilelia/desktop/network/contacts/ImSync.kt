package com.prilelia.desktop.network.contacts

import com.prilelia.common.formatting.ListSyncCallback
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactIM
import com.prilelia.desktop.model.google.contacts.ImClient
import org.apache.commons.lang.StringUtils

/**
 * Synchronize the instant messaging contacts.
 */
class ImSync(private val contact: Contact)
    : ListSyncCallback<ImClient, ContactIM> {
    private fun copyImFields(received: ImClient, contactIM: ContactIM) {
        contactIM.address = received.username
        // label keeps the raw type, while rel stores its mapped form.
        contactIM.label = received.type
        contactIM.prim = received.metadata?.primary ?: false
        // Protocol and rel go through the People API mapping helpers; label does not.
        contactIM.protocol = ContactIM.fromPeopleAPIToProtocol(received.protocol)
        contactIM.rel = ContactIM.fromPeopleAPIToRel(received.type)
    }
    /**
     * Create a new instant messaging entry for one received from Google.
     */
    override fun onAdded(received: ImClient) {
        val contactIM = ContactIM()
        contactIM.fkContact = contact.pk
        copyImFields(received, contactIM)
        ContactManager.getInstance()!!.instantMessages.addSubobject(contactIM)
    }
    /**
     * Update existing instant messaging entry.
     */
    override fun onUpdated(received: ImClient, inDb: ContactIM) {
        copyImFields(received, inDb)
        // addSubobject also stores updates of existing entries.
        ContactManager.getInstance()!!.instantMessages.addSubobject(inDb)
    }
    /**
     * Removes entry only locally.
     */
    override fun onRemoved(inDb: ContactIM) {
        ContactManager.getInstance()!!.instantMessages.removeSubobject(inDb)
    }
    /**
     * Compares a local instant messaging address with google ones.
     */
    override fun matches(received: ImClient, inDb: ContactIM): Boolean {
        // Matched by username only; protocol is not compared, so equal usernames on different
        // protocols cannot be told apart here.
        return StringUtils.equals(received.username, inDb.address)
    }
}
