/*
 * Mirrors the organizations of one Contact into ContactOrganization rows through the
 * ListSyncCallback hooks. A new row gets the contact's pk as its foreign key. Adds and updates run
 * copyOrganizationFields and then organizations.addSubobject on the ContactManager singleton,
 * while removals call removeSubobject. Copying has a side effect on the parent contact: while its
 * display name is blank, the organization name is written into it and the contact is saved through
 * contactCache. Matching uses organization name and title together.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.common.formatting.ListSyncCallback
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactOrganization
import com.prilelia.desktop.model.google.contacts.Organization
import org.apache.commons.lang.StringUtils

/**
 * Synchronize the organizations.
 */
class OrganizationSync(private val contact: Contact)
    : ListSyncCallback<Organization, ContactOrganization> {
    private fun copyOrganizationFields(
            received: com.prilelia.desktop.model.google.contacts.Organization,
            contactOrganization: ContactOrganization
    ) {
        // The label comes from the received domain, and rel is copied unchanged from the received
        // type.
        contactOrganization.label = received.domain
        contactOrganization.prim = received.metadata?.primary ?: false
        contactOrganization.rel = received.type
        contactOrganization.orgDepartment = received.department
        contactOrganization.orgJobDescription = received.jobDescription
        contactOrganization.orgName = received.name
        contactOrganization.orgSymbol = received.symbol
        contactOrganization.orgTitle = received.title
        contactOrganization.gwhere = received.location
        // If it has no other name, the organization name becomes the display name of the contact.
        if (StringUtils.isBlank(contact.displayName)) {
            // For example, a contact with a blank displayName whose first organization is named
            // "Acme" becomes "Acme" and is saved; a later organization then finds the name
            // non-blank and leaves it. If orgName is null, displayName stays null and is still
            // saved.
            contact.displayName = contactOrganization.orgName
            ContactManager.getInstance()!!.contactCache.save(contact)
        }
    }
    /**
     * Create a new organization for one received from Google.
     */
    override fun onAdded(received: com.prilelia.desktop.model.google.contacts.Organization) {
        val contactOrganization = ContactOrganization()
        contactOrganization.fkContact = contact.pk
        copyOrganizationFields(received, contactOrganization)
        ContactManager.getInstance()!!.organizations.addSubobject(contactOrganization)
    }
    /**
     * Update existing orgnaization.
     */
    override fun onUpdated(
            received: com.prilelia.desktop.model.google.contacts.Organization,
            inDb: ContactOrganization
    ) {
        copyOrganizationFields(received, inDb)
        // Updates use the same addSubobject call as adds.
        ContactManager.getInstance()!!.organizations.addSubobject(inDb)
    }
    /**
     * Removes entry only locally.
     */
    override fun onRemoved(inDb: ContactOrganization) {
        ContactManager.getInstance()!!.organizations.removeSubobject(inDb)
    }
    /**
     * Compares a local organization with google ones.
     */
    override fun matches(
            received: com.prilelia.desktop.model.google.contacts.Organization,
            inDb: ContactOrganization
    ): Boolean {
        // Name and title are exactly what copyOrganizationFields stores in orgName and orgTitle,
        // so a row written here matches its source. If either one differs, the stored row is not
        // matched; nulls on both sides compare equal.
        return StringUtils.equals(received.name, inDb.orgName) &&
                StringUtils.equals(received.title, inDb.orgTitle)
    }
}
