/*
 * Holds a Contact together with its detail lists, either filled up front or fetched on first read.
 * createLoaded queries every list at once through ContactManager and Database. createLazy and the
 * one-argument constructor set the lazy flag, so each property getter queries its list the first
 * time it is read while its field is still null. Setters are private, so after construction only
 * the getters assign the fields. Several getters fall back to the contact's _macOSContact data
 * when no list is held.
 */
package com.prilelia.desktop.view.contacts

import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactEmail
import com.prilelia.desktop.model.db.ContactEvent
import com.prilelia.desktop.model.db.ContactGroup
import com.prilelia.desktop.model.db.ContactIM
import com.prilelia.desktop.model.db.ContactInGroup
import com.prilelia.desktop.model.db.ContactOrganization
import com.prilelia.desktop.model.db.ContactPhoneNumber
import com.prilelia.desktop.model.db.ContactRelation
import com.prilelia.desktop.model.db.ContactStructuredPostalAddress
import com.prilelia.desktop.model.db.ContactUserDefinedField
import com.prilelia.desktop.model.db.ContactWebsite
import com.prilelia.desktop.network.contacts.ContactManager
import com.prilelia.desktop.persistency.Database

/**
 * Data holder for a contact and its details.
 */
class ContactDetails(
        val contact: Contact,
        contactEmails: List<ContactEmail>? = null,
        contactEvents: List<ContactEvent>? = null,
        contactGroups: List<ContactGroup>? = null,
        contactIMs: List<ContactIM>? = null,
        contactOrganizations: List<ContactOrganization>? = null,
        contactPhoneNumbers: List<ContactPhoneNumber>? = null,
        contactStructuredPostalAddresses: List<ContactStructuredPostalAddress>? = null,
        contactUserDefinedFields: List<ContactUserDefinedField>? = null,
        contactWebsites: List<ContactWebsite>? = null,
        contactRelations: List<ContactRelation>? = null,
        loadLazy: Boolean = false
) {

    /**
     * Same as createLazy: every list starts null and loads on first read.
     */
    constructor(onlyContact: Contact) : this(onlyContact, loadLazy = true)

    /**
     * Read by every getter; when false, a null list is never queried and stays null or uses the
     * _macOSContact fallback.
     */
    private val lazy: Boolean = loadLazy

    companion object ContactDetailsFactory {

        /**
         * Creates a contact details object, all contact details are loaded lazy, only on demand.
         */
        fun createLazy(contact: Contact): ContactDetails {
            return ContactDetails(contact, loadLazy = true)
        }

        /**
         * Loads a contact details object, all contact details are loaded eagerly.
         */
        fun createLoaded(contact: Contact): ContactDetails {
            // Each batch is keyed by the contact's pk; the !! throws if ContactManager has no
            // instance yet.
            val emails = ContactManager.getInstance()!!.emails.getBatch(contact.pk)
            val events = ContactManager.getInstance()!!.events.getBatch(contact.pk)
            // Groups come through the ContactInGroup join rows whose fkContact equals the pk, each
            // one resolved against groupCache.
            val contactGroups = Database.getInstance()
                    .selectWhereArgs(ContactInGroup::class.java, "fkContact=?", contact.pk)
                    .map {
                        // A membership whose group is not in the cache becomes an empty
                        // ContactGroup, so the list has one entry per join row; three rows with
                        // one unknown group still give three groups.
                        ContactManager.getInstance()!!.groupCache.getByPk(it.fkContactGroup)
                                ?: ContactGroup()
                    }

            val instantContactMessages = ContactManager.getInstance()!!.instantMessages.getBatch(contact.pk)

            val contactOrganizations = ContactManager.getInstance()!!.organizations.getBatch(contact.pk)

            val contactPhoneNumbers = ContactManager.getInstance()!!.phoneNumbers.getBatch(contact.pk)

            val postalAddresses = ContactManager.getInstance()!!.postalAddresses.getBatch(contact.pk)

            val userDefinedFields = ContactManager.getInstance()!!.userDefinedFields.getBatch(contact.pk)
            val contactWebsites = ContactManager.getInstance()!!.websites.getBatch(contact.pk)
            val contactRelations = ContactManager.getInstance()!!.relations.getBatch(contact.pk)

            // Arguments are positional and must follow the constructor's parameter order; loadLazy
            // stays false, so the getters never query again.
            return ContactDetails(contact,
                    emails,
                    events,
                    contactGroups,
                    instantContactMessages,
                    contactOrganizations,
                    contactPhoneNumbers,
                    postalAddresses,
                    userDefinedFields,
                    contactWebsites,
                    contactRelations
            )
        }
    }

    /**
     * All emails
     */
    var emails: List<ContactEmail>? = contactEmails
        get() {
            // A null field means not loaded yet; the query runs on whichever thread first reads
            // the property.
            if (lazy && field == null) {
                // Each loaded email gets its _fkContact set to this contact before it is stored.
                field = ContactManager.getInstance()!!.emails.getBatch(contact.pk).onEach {
                    it._fkContact = contact
                }
            }

            return field
        }
        private set

    /**
     * Birthdays etc.
     */
    var events: List<ContactEvent>? = contactEvents
        get() {
            if (lazy && field == null) {
                field = ContactManager.getInstance()!!.events.getBatch(contact.pk)
            }
            return field
        }
        private set

    /**
     * All groups the [contact] is inside.
     */
    var groups: List<ContactGroup>? = contactGroups
        get() {
            if (lazy && field == null) {
                // Same join-table lookup as createLoaded, including the empty ContactGroup for
                // groups missing from the cache.
                field = Database.getInstance().selectWhereArgs(ContactInGroup::class.java,
                        "fkContact=?", contact.pk)
                        .map {
                            ContactManager.getInstance()!!.groupCache.getByPk(it.fkContactGroup)
                                    ?: ContactGroup()
                        }
            }
            return field
        }
        private set
    /**
     * Any messengers
     */
    var instantMessengers: List<ContactIM>? = contactIMs
        get() {
            if (lazy && field == null) {
                field = ContactManager.getInstance()!!.instantMessages.getBatch(contact.pk)
            }
            // With no stored list, the messengers of the attached _macOSContact are returned, or
            // null if there is none; organizations, phone numbers, addresses and websites follow
            // the same rule, while emails, events, groups, user fields and relations do not.
            return field ?: contact._macOSContact?.ims
        }
        private set

    /**
     * Organizations, this contact is related to.
     */
    var organizations: List<ContactOrganization>? = contactOrganizations
        get() {
            if (lazy && field == null) {
                field = ContactManager.getInstance()!!.organizations.getBatch(contact.pk)
            }
            return field ?: contact._macOSContact?.organizations
        }
        private set
    /**
     * Phone numbers
     */
    var phoneNumbers: List<ContactPhoneNumber>? = contactPhoneNumbers
        get() {
            if (lazy && field == null) {
                field = ContactManager.getInstance()!!.phoneNumbers.getBatch(contact.pk)
            }
            return field ?: contact._macOSContact?.phoneNumbers
        }
        private set
    /**
     * Addresses
     */
    var postalAddresses: List<ContactStructuredPostalAddress>? = contactStructuredPostalAddresses
        get() {
            if (lazy && field == null) {
                field = ContactManager.getInstance()!!.postalAddresses.getBatch(contact.pk)
            }
            return field ?: contact._macOSContact?.postalAddresses
        }
        private set
    /**
     * Custom user defined field
     */
    var userDefinedFields: List<ContactUserDefinedField>? = contactUserDefinedFields
        get() {
            if (lazy && field == null) {
                field = ContactManager.getInstance()!!.userDefinedFields.getBatch(contact.pk)
            }
            return field
        }
        private set
    /**
     * Any website
     */
    var websites: List<ContactWebsite>? = contactWebsites
        get() {
            if (lazy && field == null) {
                field = ContactManager.getInstance()!!.websites.getBatch(contact.pk)
            }

            return field ?: contact._macOSContact?.websites
        }
        private set
    /**
     * Any relation/link
     */
    var relations: List<ContactRelation>? = contactRelations
        get() {
            if (lazy && field == null) {
                field = ContactManager.getInstance()!!.relations.getBatch(contact.pk)
            }
            return field
        }
        private set
}
