/*
 * Copies a contact and its sub-objects into an existing ez-vcard VCard in place. For each kind of
 * property the card's old ones are removed first and the contact's are added, so writing the same
 * card twice does not duplicate them. Google relation URIs, GOOGLE_REL followed by home, work, fax
 * and the like, become vCard TYPE parameters through when-blocks and telephoneTypes. Dates go
 * through parseDate, and birthdays without a year through birthdayOf.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.view.contacts.ContactDetails
import ezvcard.VCard
import ezvcard.parameter.AddressType
import ezvcard.parameter.EmailType
import ezvcard.parameter.ImppType
import ezvcard.parameter.RelatedType
import ezvcard.parameter.TelephoneType
import ezvcard.property.Address
import ezvcard.property.Anniversary
import ezvcard.property.Birthday
import ezvcard.property.Categories
import ezvcard.property.Impp
import ezvcard.property.Organization
import ezvcard.property.Related
import ezvcard.property.StructuredName
import ezvcard.property.Telephone
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Writes a contact with its sub-objects into a vCard (CardDAV upload, vCard export): the properties
 * the contact holds replace those of the card, the others (UID, photos, ...) stay.
 */
object VCardConverter {
    private const val GOOGLE_REL = "http://schemas.google.com/g/2005#"

    @JvmStatic
    fun writeVCard(contactWithSubobjects: ContactDetails, card: VCard) {
        val contact = contactWithSubobjects.contact

        // fullName is preferred; displayName is used only when fullName is null, not when it is
        // blank.
        card.setFormattedName(contact.fullName ?: contact.displayName)
        // A new StructuredName replaces the card's one, so old additional names, prefixes and
        // suffixes do not remain; blank parts are left out.
        card.structuredName = StructuredName().apply {
            given = contact.givenName
            family = contact.familyName
            if (!contact.additionalName.isNullOrBlank()) {
                additionalNames.add(contact.additionalName)
            }
            if (!contact.namePrefix.isNullOrBlank()) {
                prefixes.add(contact.namePrefix)
            }
            if (!contact.nameSuffix.isNullOrBlank()) {
                suffixes.add(contact.nameSuffix)
            }
        }
        // Removed first, so a nickname cleared in the contact also disappears from the card.
        card.removeProperties(ezvcard.property.Nickname::class.java)
        if (!contact.nickname.isNullOrBlank()) {
            card.setNickname(contact.nickname)
        }
        card.removeProperties(ezvcard.property.Note::class.java)
        if (!contact.content.isNullOrBlank()) {
            card.addNote(contact.content)
        }
        // Assigned directly, so a missing or unreadable birthday passes null.
        card.birthday = birthdayOf(contact.birthday)

        card.removeProperties(ezvcard.property.Email::class.java)
        contactWithSubobjects.emails?.forEach {
            // Only the exact home and work relations get a type; any other relation, or none, adds
            // the address without type.
            when (it.rel) {
                GOOGLE_REL + "home" -> card.addEmail(it.address, EmailType.HOME)
                GOOGLE_REL + "work" -> card.addEmail(it.address, EmailType.WORK)
                else -> card.addEmail(it.address)
            }
        }

        card.removeProperties(Telephone::class.java)
        contactWithSubobjects.phoneNumbers?.forEach {
            val telephone = Telephone(it.text)
            // For example GOOGLE_REL + "work_mobile" adds WORK and CELL to the number.
            telephoneTypes(it.rel).forEach { type -> telephone.types.add(type) }
            card.addTelephoneNumber(telephone)
        }

        card.removeProperties(Address::class.java)
        contactWithSubobjects.postalAddresses?.forEach {
            card.addAddress(Address().apply {
                streetAddress = it.street
                postalCode = it.postcode
                poBox = it.pobox
                country = it.country
                region = it.region
                label = it.label
                locality = it.city
                extendedAddress = it.housename
                // Addresses with any other relation get no type.
                when (it.rel) {
                    GOOGLE_REL + "home" -> types.add(AddressType.HOME)
                    GOOGLE_REL + "work" -> types.add(AddressType.WORK)
                }
            })
        }

        card.removeProperties(Categories::class.java)
        // The identifier is preferred over the title; groups with neither are dropped.
        val groups = contactWithSubobjects.groups?.mapNotNull { it.identifier ?: it.title }
        // With no groups the card ends without categories, since the old ones were removed above.
        if (!groups.isNullOrEmpty()) {
            card.categories = Categories().apply { values.addAll(groups) }
        }

        card.removeProperties(Impp::class.java)
        contactWithSubobjects.instantMessengers?.forEach {
            // The protocol becomes the URI scheme of the address (see imppScheme).
            val impp = Impp(imppScheme(it.protocol), it.address)
            when (it.rel) {
                GOOGLE_REL + "home" -> impp.types.add(ImppType.HOME)
                GOOGLE_REL + "work" -> impp.types.add(ImppType.WORK)
            }
            card.addImpp(impp)
        }

        card.removeProperties(ezvcard.property.Url::class.java)
        contactWithSubobjects.websites?.forEach {
            card.addUrl(it.href)
        }

        card.removeProperties(Anniversary::class.java)
        // Only events whose rel is exactly "anniversary", without the GOOGLE_REL prefix, are
        // written; dates parseDate cannot read are skipped.
        contactWithSubobjects.events?.filter { it.rel == "anniversary" }?.forEach {
            parseDate(it.whenEvent)?.let { date -> card.addProperty(Anniversary(date)) }
        }

        card.removeProperties(Organization::class.java)
        contactWithSubobjects.organizations?.forEach {
            // Organizations with a blank name are skipped, and only the name is copied.
            if (!it.orgName.isNullOrBlank()) {
                card.addOrganization(Organization().apply { values.add(it.orgName) })
            }
        }

        card.removeProperties(Related::class.java)
        contactWithSubobjects.relations?.forEach {
            val related = Related()
            related.text = it.text
            // Relations without rel are written without type.
            if (it.rel != null) {
                related.types.add(RelatedType.get(it.rel))
            }
            card.addRelated(related)
        }
    }

    /**
     * yyyy-MM-dd, or --MM-dd for a birthday without year: written as Apple does and CardDavContactsSync reads it,
     * with the placeholder year 1604 marked X-APPLE-OMIT-YEAR.
     */
    private fun birthdayOf(text: String?): Birthday? {
        if (text.isNullOrBlank()) {
            return null
        }
        // For example "--03-15" becomes "1604-03-15" and is marked as having no year.
        if (text.startsWith("--")) {
            return parseDate("1604" + text.substring(1))?.let {
                Birthday(it).apply { setParameter("X-APPLE-OMIT-YEAR", "1604") }
            }
        }
        return parseDate(text)?.let { Birthday(it) }
    }

    private fun parseDate(text: String?): Date? {
        // Text shorter than 10 characters is rejected; "2020-5-1" has only 8.
        if (text.isNullOrBlank() || text.length < 10) {
            return null
        }
        return try {
            // Only the first 10 characters are parsed, so "2020-05-01T10:00:00Z" reads as 1 May
            // 2020 in the default time zone.
            SimpleDateFormat("yyyy-MM-dd").parse(text.substring(0, 10))
        } catch (e: ParseException) {
            null
        }
    }

    /**
     * Fax, mobile and pager relations combine a place with a kind; an unknown or null relation
     * gives no types.
     */
    private fun telephoneTypes(rel: String?): List<TelephoneType> = when (rel) {
        GOOGLE_REL + "home" -> listOf(TelephoneType.HOME)
        GOOGLE_REL + "home_fax" -> listOf(TelephoneType.HOME, TelephoneType.FAX)
        GOOGLE_REL + "car" -> listOf(TelephoneType.CAR)
        GOOGLE_REL + "work" -> listOf(TelephoneType.WORK)
        GOOGLE_REL + "work_fax" -> listOf(TelephoneType.WORK, TelephoneType.FAX)
        GOOGLE_REL + "work_mobile" -> listOf(TelephoneType.WORK, TelephoneType.CELL)
        GOOGLE_REL + "work_pager" -> listOf(TelephoneType.WORK, TelephoneType.PAGER)
        GOOGLE_REL + "fax" -> listOf(TelephoneType.FAX)
        GOOGLE_REL + "mobile" -> listOf(TelephoneType.CELL)
        GOOGLE_REL + "pager" -> listOf(TelephoneType.PAGER)
        // The main number is marked as the preferred one.
        GOOGLE_REL + "main" -> listOf(TelephoneType.PREF)
        else -> emptyList()
    }

    private fun imppScheme(protocol: String?): String = when (protocol) {
        GOOGLE_REL + "AIM" -> "aim"
        GOOGLE_REL + "ICQ" -> "icq"
        GOOGLE_REL + "MSN" -> "msnim"
        GOOGLE_REL + "SKYPE" -> "skype"
        GOOGLE_REL + "JABBER" -> "xmpp"
        GOOGLE_REL + "YAHOO" -> "ymsgr"
        // A contact without protocol is written as xmpp; any unknown value is used unchanged as
        // the scheme.
        null -> "xmpp"
        else -> protocol
    }
}
