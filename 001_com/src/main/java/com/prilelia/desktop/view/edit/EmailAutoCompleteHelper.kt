/*
 * Adapts contact email addresses to ContactListAdapter, shown as Attendee values and picked as
 * ContactEmail items. loadItem lets the user pick one address through the email chooser dialog,
 * and the callback receives the choice. Search treats the typed text as a full email address and
 * returns at most one contact. Matching leans on ContactEmailStringConverter to format and resolve
 * address strings.
 */
package com.prilelia.desktop.view.edit

import com.prilelia.desktop.foundation.ResultCallback
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.model.db.Attendee
import com.prilelia.desktop.model.db.ContactEmail
import com.prilelia.desktop.network.contacts.ContactManager
import com.prilelia.desktop.network.contacts.ContactsHelper
import com.prilelia.desktop.view.contacts.ContactDetails
import java.util.Collections
import java.util.Locale
import java.util.ResourceBundle
import javax.mail.internet.AddressException
import javax.mail.internet.InternetAddress
import org.apache.commons.lang.StringUtils

internal class EmailAutoCompleteHelper(private val editView: EditView, private val converter: ContactEmailStringConverter, private val resources: ResourceBundle) : ContactListAdapter<Attendee, ContactEmail>
{
    override fun loadItem(details: ContactDetails, callback: ResultCallback<ContactEmail>)
    {
        ContactsHelper.showEmailChooser(details, { callback.finished(it) }, resources)
    }

    override fun searchContacts(text: String): List<ContactDetails>
    {
        return try
        {
            val address = InternetAddress(text)
            val contact = ContactManager.getInstance()!!.findContactByEmail(address.address)
            if (contact != null)
            {
                return Collections.singletonList(contact)
            }
            Collections.emptyList()
        } catch (e: AddressException)
        {
            e.printStackTrace()
            Collections.emptyList()
        }
    }

    override fun addMatchingContactObjects(details: ContactDetails, list: MutableList<ContactEmail>, searchText: String)
    {
        val displayMatches = StringUtils.defaultString(details.contact.displayName).lowercase(Locale.getDefault()).contains(searchText)
        // A display-name hit adds every address of the contact; otherwise only addresses
        // containing the text are added. For example, "jan" against contact "Jane" adds all of her
        // addresses.
        for (contactEmail in Utils.nullToEmpty(details.emails))
        {
            if (displayMatches || StringUtils.defaultString(contactEmail.address).lowercase(Locale.getDefault()).contains(searchText))
            {
                list.add(contactEmail)
            }
        }
    }

    override fun matchesItem(searchText: String, email: ContactEmail): Boolean
    {
        if (StringUtils.isBlank(searchText))
        {
            return false
        } else if (StringUtils.endsWithIgnoreCase(searchText, converter.toDisplayString(email)))
        {
            return true
        }
        // Fallback: resolves the text to a known email and compares addresses by suffix; an
        // unresolved text gives null here, which does not match.
        if (StringUtils.endsWithIgnoreCase(converter.findEmailByDisplay(searchText)?.address, email.address))
        {
            return true
        }
        return false
    }

    override fun toItem(details: ContactDetails): ContactEmail?
    {
        // Picks the contact's first address; a contact with no addresses gives null.
        val emails = details.emails
        return if (emails != null && emails.size > 0)
        {
            emails[0]
        } else
        {
            null
        }
    }

    override fun toDisplayName(attendee: Attendee): String
    {
        if (!StringUtils.isBlank(attendee.value))
        {
            return attendee.value + " <" + attendee.email + ">"
        }
        return attendee.email
    }

}
