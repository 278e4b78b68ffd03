/*
 * Adapts contacts to ContactListAdapter, where both the displayed object and the picked item are
 * the same ContactDetails. loadItem hands the details straight back through the callback without
 * further lookup. Text search goes to ContactManager with remote sources included only if
 * necessary. Candidates and final matches are judged by the contact's display name.
 */
package com.prilelia.desktop.view.edit

import com.prilelia.desktop.foundation.ResultCallback
import com.prilelia.desktop.network.contacts.ContactDatabaseObjectsCache.IncludeRemoteSources
import com.prilelia.desktop.network.contacts.ContactManager
import com.prilelia.desktop.view.contacts.ContactDetails
import java.util.Locale
import org.apache.commons.lang.StringUtils

internal class ContactAutoCompleteHelper(private val editView: EditView, private val contactConverter: ContactStringConverter) : ContactListAdapter<ContactDetails, ContactDetails>
{
    override fun loadItem(details: ContactDetails, callback: ResultCallback<ContactDetails>)
    {
        callback.finished(details)
    }

    override fun searchContacts(text: String): List<ContactDetails>
    {
        return ContactManager.getInstance()!!.searchContacts(text, IncludeRemoteSources.ONLY_IF_NECESSARY)
    }

    override fun addMatchingContactObjects(details: ContactDetails, list: MutableList<ContactDetails>, searchText: String)
    {
        // The display name is lowercased with the default locale, but searchText is used as given,
        // so searchText must already be lowercase; for example, "Jan" never matches "Jane".
        val displayMatches = StringUtils.defaultString(details.contact.displayName).lowercase(Locale.getDefault()).contains(searchText)
        if (displayMatches)
        {
            list.add(details)
        }
    }

    override fun matchesItem(searchText: String, contact: ContactDetails): Boolean
    {
        // Blank text never matches; otherwise the match is an exact, case-sensitive comparison
        // with the display name.
        return if (StringUtils.isBlank(searchText))
        {
            false
        } else StringUtils.equals(searchText, ContactStringConverter.toDisplayName(contact))
    }

    override fun toItem(details: ContactDetails): ContactDetails?
    {
        return details
    }

    override fun toDisplayName(details: ContactDetails): String
    {
        return details.contact.displayName
    }

}
