/*
 * Converts contact e-mail entries to and from the text a JavaFX control shows, in the form name
 * <address>. toString builds that text from the entry's contact. fromString looks through the
 * e-mails of every contact whose name could start the input and returns the one whose built text
 * equals the input exactly. Both directions rely on formatEmailWithName.
 */
package com.prilelia.desktop.foundation

import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactEmail
import com.prilelia.desktop.network.contacts.ContactManager
import org.apache.commons.lang.StringUtils

internal class ContactEmailConverter : javafx.util.StringConverter<ContactEmail>() {
    private fun formatEmailWithName(cem: ContactEmail, contact: Contact): String {
        var s = contact.displayName
        if (StringUtils.containsAny(s, ",&")) {
            s = "\"$s\""
        }
        return "$s <${cem.address}>"
    }

    override fun fromString(arg0: String?): ContactEmail? {
        ContactManager.getInstance()!!.contacts.forEach { contact ->
            if (StringUtils.startsWith(arg0, StringUtils.defaultString(contact.displayName)) ||
                StringUtils.startsWith(arg0, "\"" + StringUtils.defaultString(contact.displayName))) {
                ContactManager.getInstance()!!.getEmailsForContact(contact).forEach { cem ->
                    if (StringUtils.equals(arg0, formatEmailWithName(cem, contact))) {
                        return cem
                    }
                }
            }
        }
        return null
    }

    override fun toString(cem: ContactEmail): String? {
        // If no contact is linked or cached, the entry's own display name is used.
        val contact = cem._fkContact ?: ContactManager.getInstance()!!.contactCache.getContact(cem.fkContact)
        return if (contact != null)
            formatEmailWithName(cem, contact)
        else
            cem.displayName
    }
}
