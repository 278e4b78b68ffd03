package com.prilelia.desktop.network.contacts

import com.prilelia.common.formatting.ListSyncCallback
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactEmail
import com.prilelia.desktop.model.google.contacts.EmailAddress
import org.apache.commons.lang.StringUtils

/**
 * Synchronize the e-mail addresses.
 */
class EmailSync(private val contact: Contact)
    : ListSyncCallback<EmailAddress, ContactEmail> {
    private fun copyEmailFields(received: EmailAddress, contactEmail: ContactEmail) {
        contactEmail.address = received.value
        contactEmail.displayName = received.displayName
        // label and rel both receive the same mapped value of received.type.
        contactEmail.label = ContactEmail.fromPeopleAPIToRel(received.type)
        // A missing metadata block or primary flag counts as not primary.
        contactEmail.prim = received.metadata?.primary ?: false
        contactEmail.rel = ContactEmail.fromPeopleAPIToRel(received.type)
        // If it has no other name, the e-mail becomes the display name of the contact.
        if (StringUtils.isBlank(contact.displayName)) {
            contact.displayName = contactEmail.address
            // The contact row is saved here because this method only changes the e-mail object,
            // and the caller saves just the e-mail.
            ContactManager.getInstance()!!.contactCache.save(contact)
        }
    }
    /**
     * Create a new e-mail address for one received from Google.
     */
    override fun onAdded(received: EmailAddress) {
        val contactEmail = ContactEmail()
        contactEmail.fkContact = contact.pk
        copyEmailFields(received, contactEmail)
        ContactManager.getInstance()!!.emails.saveEmail(contactEmail)
    }
    /**
     * Update existing e-mail.
     */
    override fun onUpdated(received: EmailAddress, inDb: ContactEmail) {
        copyEmailFields(received, inDb)
        ContactManager.getInstance()!!.emails.saveEmail(inDb)
    }
    /**
     * Removes entry only locally.
     */
    override fun onRemoved(inDb: ContactEmail) {
        ContactManager.getInstance()!!.emails.removeEmail(inDb)
    }
    /**
     * Compares a local e-mail address with google ones.
     */
    override fun matches(received: EmailAddress, inDb: ContactEmail): Boolean {
        // Only the address identifies an entry; display name, type and primary flag are not
        // compared, and two null addresses compare equal.
        return StringUtils.equals(received.value, inDb.address)
    }
}
