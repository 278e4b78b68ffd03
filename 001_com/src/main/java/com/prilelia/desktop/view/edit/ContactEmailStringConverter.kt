/*
 * Converts between ContactEmail objects and address strings of the form "Name <address>". Going to
 * text, the owning contact's display name is used as the personal name; without an owner, the
 * email's own display name is used. Going back, every contact is scanned, and each email of a
 * candidate contact is formatted and compared with the text.
 */
package com.prilelia.desktop.view.edit

import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactEmail
import com.prilelia.desktop.network.contacts.ContactManager
import java.io.UnsupportedEncodingException
import javafx.util.StringConverter
import javax.mail.internet.InternetAddress
import org.apache.commons.lang.StringUtils

internal class ContactEmailStringConverter : StringConverter<ContactEmail>()
{

    override fun fromString(string: String?): ContactEmail?
    {
        return findEmailByDisplay(string)
    }

    override fun toString(email: ContactEmail): String
    {
        return toDisplayString(email)
    }

    fun findEmailByDisplay(email: String?): ContactEmail?
    {
        for (contact in ContactManager.getInstance()!!.contacts)
        {
            if (StringUtils.startsWith(StringUtils.removeStart(email, "\""), StringUtils.defaultString(contact.displayName)))
            {
                for (contactEmail in ContactManager.getInstance()!!.getEmailsForContact(contact))
                {
                    // Exact, case-sensitive comparison with the formatted address; the first match
                    // wins, and no match returns null.
                    if (StringUtils.equals(email, formatAddress(contactEmail, contact)))
                    {
                        return contactEmail
                    }
                }
            }
        }
        return null
    }

    fun toDisplayString(email: ContactEmail): String
    {
        val contact = ContactManager.getContactForEmail(email)
        return if (contact != null)
        {
            formatAddress(email, contact)
        } else
        {
            StringUtils.defaultString(email.displayName)
        }
    }

    companion object
    {
        private fun formatAddress(email: ContactEmail, contact: Contact): String
        {
            return try
            {
                InternetAddress(email.address, contact.displayName).toUnicodeString()
            } catch (e: UnsupportedEncodingException)
            {
                e.printStackTrace()

                // Fallback when encoding fails: a plain concatenation with no quoting of the name.
                contact.displayName + " <" + email.address + ">"
            }
        }
    }
}
