/*
 * StringConverter for ContactDetails keyed on the contact's display name.
 */
package com.prilelia.desktop.view.edit

import com.prilelia.desktop.network.contacts.ContactManager
import com.prilelia.desktop.view.contacts.ContactDetails
import javafx.util.StringConverter
import org.apache.commons.lang.StringUtils

class ContactStringConverter : StringConverter<ContactDetails>()
{

    override fun fromString(string: String?): ContactDetails?
    {
        // Exact, case-sensitive name match; on duplicate names the first contact found wins, and
        // no match returns null.
        return ContactManager.getInstance()!!.contacts.firstOrNull { contact -> StringUtils.equals(string, contact.displayName) }?.let { ContactDetails.createLazy(it) }
    }

    override fun toString(contact: ContactDetails): String
    {
        return toDisplayName(contact)
    }

    companion object
    {
        fun toDisplayName(details: ContactDetails): String
        {
            return details.contact.displayName
        }
    }
}
