/*
 * Converts between contact details and their display name for a JavaFX control. fromString runs a
 * contact search on the typed text and returns the first hit, or null when nothing matches.
 */
package com.prilelia.desktop.foundation

import com.prilelia.desktop.network.contacts.ContactDatabaseObjectsCache
import com.prilelia.desktop.network.contacts.ContactManager
import com.prilelia.desktop.view.contacts.ContactDetails

internal class ContactSearchConverter : javafx.util.StringConverter<ContactDetails>() {
    override fun fromString(arg0: String): ContactDetails? {
        val list = ContactManager.getInstance()!!.searchContacts(arg0, ContactDatabaseObjectsCache.IncludeRemoteSources.ONLY_IF_NECESSARY)
        return list.getOrNull(0)
    }

    override fun toString(contactDetails: ContactDetails?): String? = contactDetails?.contact?.displayName
}
