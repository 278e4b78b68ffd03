/*
 * Turns an Exchange Web Services Contact into the app's local contact model and bundles it, with
 * its emails, phones, addresses, websites, organizations, IM addresses, relations, events and
 * optional group, into a ContactDetails. convertContact is the public entry point. buildContact
 * reads each EWS property in turn, fills one list per kind and hands all the lists to
 * ContactDetails. sourceIdProperty is shared: buildContact reads it back as a website, and
 * setSourceIdProperty writes or removes it. The date helpers use a yyyy-MM-dd pattern, and
 * formatting uses the time zone supplied by CalendarDataManager.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.ContactEmail
import com.prilelia.desktop.model.db.ContactEvent
import com.prilelia.desktop.model.db.ContactGroup
import com.prilelia.desktop.model.db.ContactIM
import com.prilelia.desktop.model.db.ContactOrganization
import com.prilelia.desktop.model.db.ContactPhoneNumber
import com.prilelia.desktop.model.db.ContactRelation
import com.prilelia.desktop.model.db.ContactStructuredPostalAddress
import com.prilelia.desktop.model.db.ContactWebsite
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.view.contacts.ContactDetails
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import microsoft.exchange.webservices.data.core.enumeration.property.EmailAddressKey
import microsoft.exchange.webservices.data.core.enumeration.property.ImAddressKey
import microsoft.exchange.webservices.data.core.enumeration.property.MapiPropertyType
import microsoft.exchange.webservices.data.core.enumeration.property.PhoneNumberKey
import microsoft.exchange.webservices.data.core.enumeration.property.PhysicalAddressKey
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceObjectPropertyException
import microsoft.exchange.webservices.data.core.service.item.Contact
import microsoft.exchange.webservices.data.misc.OutParam
import microsoft.exchange.webservices.data.property.complex.EmailAddress
import microsoft.exchange.webservices.data.property.complex.PhysicalAddressEntry
import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition

val syncTagProperty = ExtendedPropertyDefinition(14917, MapiPropertyType.String)
/**
 * String-typed extended property holding the source id; a non-blank value becomes a "home" website
 * in buildContact.
 */
val sourceIdProperty = ExtendedPropertyDefinition(14928, MapiPropertyType.String)

fun convertContact(contact: Contact, account: Account, calendarData: CalendarDataManager, group: ContactGroup?): ContactDetails {
    return buildContact(contact, account, calendarData, group)
}

/**
 * Null input gives null. Otherwise the yyyy-MM-dd text is parsed, and malformed text makes parse
 * throw ParseException. For example, "2020-05-01" becomes that day at 13:59:00.000 in the calendar
 * returned by calendarData.
 */
fun parseDateFromString(calendarData: CalendarDataManager, dateString: String?): Date? {
    if (dateString == null) {
        return null
    }
    val date = SimpleDateFormat("yyyy-MM-dd").parse(dateString)
    val calendar = calendarData.getCalendar().apply { time = date }
    // All four time fields are reset, so the same string always yields the same instant whatever
    // the parser put there.
    calendar.set(Calendar.HOUR_OF_DAY, 13)
    calendar.set(Calendar.MINUTE, 59)
    calendar.set(Calendar.SECOND, 0)
    calendar.set(Calendar.MILLISECOND, 0)
    return calendar.time
}

fun getDateFormat(calendarData: CalendarDataManager): SimpleDateFormat {
    return createDateFormat(calendarData)
}

/**
 * A non-null id is written onto the EWS contact; null removes the property, so no earlier id stays
 * on the contact.
 */
fun setSourceIdProperty(contact: Contact, s: String?) {
    if (s != null) {
        contact.extendedProperties.setExtendedProperty(sourceIdProperty, s)
    } else {
        contact.extendedProperties.removeExtendedProperty(sourceIdProperty)
    }
}

/**
 * A new formatter is built on every call because SimpleDateFormat keeps mutable state. The zone
 * comes from calendarData, not the JVM default.
 */
private fun createDateFormat(calendarData: CalendarDataManager): SimpleDateFormat {
    val dateFormat = SimpleDateFormat("yyyy-MM-dd")
    dateFormat.timeZone = calendarData.getTimeZone()
    return dateFormat
}

/**
 * Scalar fields are copied first, then each multi-valued property is collected into its own list.
 * fkAccount links the new local contact to the account.
 */
private fun buildContact(contact: Contact, account: Account, calendarData: CalendarDataManager, group: ContactGroup?): ContactDetails {
    val localContact = com.prilelia.desktop.model.db.Contact()

    localContact.fkAccount = account.pk
    localContact.displayName = contact.displayName
    // Reading birthday throws ServiceObjectPropertyException when the property is not available.
    // The exception is swallowed, so birthday stays unset.
    try {
        // The formatter is only created when a birthday is actually present.
        val birthday by lazy { getDateFormat(calendarData) }
        contact.birthday?.let { localContact.birthday = birthday.format(it) }
    } catch (e: ServiceObjectPropertyException) {
    }
    localContact.givenName = contact.completeName?.givenName
    localContact.familyName = contact.completeName?.surname
    localContact.additionalName = contact.completeName?.middleName
    localContact.title = contact.completeName?.title
    localContact.fileAs = contact.fileAs
    localContact.nameSuffix = contact.generation
    localContact.nickname = contact.nickName
    localContact.content = contact.body?.toString()
    localContact.identifier = contact.id?.uniqueId
    // Same guard for lastModifiedTime, except the trace is printed. The stored value is epoch
    // milliseconds as text.
    try {
        localContact.updated = contact.lastModifiedTime?.time?.toString()
    } catch (e: ServiceObjectPropertyException) {
        e.printStackTrace()
    }

    // Only the three fixed slots are probed, in order 1, 2, 3. The one OutParam is reused, and
    // each hit overwrites param before it is added.
    val emails = ArrayList<EmailAddress>()
    contact.emailAddresses?.let { dictionary ->
        val emailAddress = OutParam<EmailAddress>()
        if (dictionary.tryGetValue(EmailAddressKey.EmailAddress1, emailAddress)) {
            emails.add(emailAddress.param)
        }
        if (dictionary.tryGetValue(EmailAddressKey.EmailAddress2, emailAddress)) {
            emails.add(emailAddress.param)
        }
        if (dictionary.tryGetValue(EmailAddressKey.EmailAddress3, emailAddress)) {
            emails.add(emailAddress.param)
        }
    }

    val phoneNumbers = ArrayList<ContactPhoneNumber>()
    contact.phoneNumbers?.let { dictionary ->
        val phoneNumber = OutParam<String>()
        // Every PhoneNumberKey is probed, and the enum constant name becomes the label, so a
        // number under MobilePhone is labeled "MobilePhone".
        for (value in PhoneNumberKey.values()) {
            if (dictionary.tryGetValue(value, phoneNumber)) {
                val phone = ContactPhoneNumber()
                phone.label = value.name
                phone.text = phoneNumber.param
                phoneNumbers.add(phone)
            }
        }
    }

    val addresses = ArrayList<ContactStructuredPostalAddress>()
    contact.physicalAddresses?.let { dictionary ->
        val physicalAddressEntry = OutParam<PhysicalAddressEntry>()
        val values = PhysicalAddressKey.values()
        for (physicalAddressKey in values) {
            if (dictionary.tryGetValue(physicalAddressKey, physicalAddressEntry)) {
                // The state field maps to region and countryOrRegion maps to country. The key name
                // is the label, as with phones.
                val address = physicalAddressEntry.getParam() as PhysicalAddressEntry
                val localAddress = ContactStructuredPostalAddress()
                localAddress.city = address.city
                localAddress.country = address.countryOrRegion
                localAddress.street = address.street
                localAddress.postcode = address.postalCode
                localAddress.region = address.state
                localAddress.label = physicalAddressKey.name
                addresses.add(localAddress)
            }
        }
    }

    val urls = ArrayList<ContactWebsite>()
    val sourceIdP = OutParam<String>()
    // The boolean result is ignored. param stays null when the property is absent, and the null
    // check below handles that.
    contact.extendedProperties.tryGetValue(String::class.java, sourceIdProperty, sourceIdP)
    val sourceId = sourceIdP.param
    if (sourceId != null && !sourceId.isBlank()) {
        val url = ContactWebsite()
        url.href = sourceId
        url.rel = "home"
        urls.add(url)
    }
    // The business home page becomes a "work" website only when it contains non-whitespace text.
    if (contact.businessHomePage != null && !contact.businessHomePage.isBlank()) {
        val url = ContactWebsite()
        url.href =  contact.businessHomePage
        url.rel = "work"
        urls.add(url)
    }

    val organizations = ArrayList<ContactOrganization>()
    // A primary organization is built when a company name or job title exists. Department is
    // copied, but department alone does not create one. Each entry in companies then adds a
    // name-only organization.
    if (contact.companyName != null || contact.jobTitle != null) {
        val organization = ContactOrganization()
        organization.orgName = contact.companyName
        organization.orgJobDescription = contact.jobTitle
        organization.orgDepartment = contact.department
        organizations.add(organization)
    }
    for (company in contact.companies) {
        val organization = ContactOrganization()
        organization.orgName = company
        organizations.add(organization)
    }

    val ims = ArrayList<ContactIM>()
    contact.imAddresses?.let { dictionary ->
        val imAddress = OutParam<String>()
        // Same probing pattern as phones: each ImAddressKey found yields an entry labeled with the
        // key name.
        for (value in ImAddressKey.values()) {
            if (dictionary.tryGetValue(value, imAddress)) {
                val im = ContactIM()
                im.address = imAddress.param
                im.label = value.name
                ims.add(im)
            }
        }
    }

    val relations = ArrayList<ContactRelation>()
    // Relations are added in the order assistant, then one "child" per entry in children, then
    // spouse.
    if (contact.assistantName != null) {
        val assistant = ContactRelation()
        assistant.rel = "assistant"
        assistant.text = contact.assistantName
        relations.add(assistant)
    }
    contact.children.forEach {
        val assistant = ContactRelation()
        assistant.rel = "child"
        assistant.text = it
        relations.add(assistant)
    }
    if (contact.spouseName != null) {
        val assistant = ContactRelation()
        assistant.rel = "spouse"
        assistant.text = contact.spouseName
        relations.add(assistant)
    }

    val events = ArrayList<ContactEvent>()
    // The wedding anniversary is guarded like birthday; if the property is unavailable, events
    // stays empty.
    try {
        if (contact.weddingAnniversary != null) {
            val event = ContactEvent()
            event.rel = "anniversary"
            event.whenEvent = createDateFormat(calendarData).format(contact.weddingAnniversary)
            events.add(event)
        }
    } catch (e: ServiceObjectPropertyException) {
    }

    // Null, not an empty list, when no group was given.
    val groups = if (group != null) listOf(group) else null

    val contactEmails = emails.map { emailAddress ->
        val email = ContactEmail()
        email.address = emailAddress.address
        if (email.address != null && (email.address as String).startsWith("smtp:", true)) {
            email.address = (email.address as String).subSequence(5, email.address!!.length).toString()
        }
        email.displayName = emailAddress.name
        // The label is the mailbox type name, or null when no type is set. _fkContact links each
        // email back to the new local contact.
        email.label = emailAddress.mailboxType?.name
        email._fkContact = localContact
        return@map email
    }

    // The last two lists are passed by parameter name.
    return ContactDetails(localContact, contactEmails, events, groups, ims, organizations, phoneNumbers, addresses, contactWebsites = urls, contactRelations = relations)
}
