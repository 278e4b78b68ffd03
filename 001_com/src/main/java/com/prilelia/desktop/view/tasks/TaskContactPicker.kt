/*
 * Adapts contact details for a contact picker. Searches go to the shared contact manager, and
 * items are used as they are, so conversion and loading return the input unchanged.
 */
package com.prilelia.desktop.view.tasks

import com.prilelia.desktop.foundation.ResultCallback
import com.prilelia.desktop.network.contacts.ContactDatabaseObjectsCache
import com.prilelia.desktop.network.contacts.ContactManager
import com.prilelia.desktop.view.contacts.ContactDetails
import com.prilelia.desktop.view.edit.ContactListAdapter
import com.prilelia.desktop.view.edit.ContactStringConverter
import org.apache.commons.lang.StringUtils

class TaskContactPicker(private val view: TaskEditView, private val editor: ContactStringConverter):
        ContactListAdapter<ContactDetails, ContactDetails>
{

    /**
     * True only for non-blank text that exactly equals the converter's display name; a null item
     * yields null, so the match fails.
     */
    override fun matchesItem(text: String, item: ContactDetails?): Boolean
    {
        val contactData = item as ContactDetails?
        return !StringUtils.isBlank(text) && StringUtils.equals(text, contactData?.let { ContactStringConverter.toDisplayName(it) })
    }

    /**
     * Lowercases the display name, with null treated as empty, but not the text: for the name "Ann
     * Lee", the text "ann" matches while "Ann" does not.
     */
    override fun addMatchingContactObjects(item: ContactDetails, list: MutableList<ContactDetails>, text: String)
    {
        if (StringUtils.defaultString(item.contact.displayName).toLowerCase().contains(text))
        {
            list += item
        }
    }

    override fun toDisplayName(item: ContactDetails): String
    {
        return (item as ContactDetails).contact.displayName
    }

    override fun toItem(item: ContactDetails): ContactDetails?
    {
        return item
    }

    override fun searchContacts(text: String) : List<ContactDetails>
    {
        return ContactManager.getInstance()!!.searchContacts(text, ContactDatabaseObjectsCache.IncludeRemoteSources.ONLY_IF_NECESSARY)
    }

    override fun loadItem(item: ContactDetails, callback: ResultCallback<ContactDetails>)
    {
        callback.finished(item)
    }
}
