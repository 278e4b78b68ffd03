/*
 * Converts between a contact target and its display text, either "Name <address>" for one contact
 * email or a localized group prefix plus ": " and the group title. toString builds that text.
 * fromString scans every contact from the ContactManager singleton, then the group cache, and
 * accepts only text equal to what toString would produce. The round trip works because both
 * directions build contact text through formatContact.
 */
package com.prilelia.desktop.foundation

import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactEmail
import com.prilelia.desktop.model.db.ContactGroup
import com.prilelia.desktop.network.contacts.ContactManager

import java.util.ResourceBundle

import javafx.util.StringConverter

import org.apache.commons.lang.StringUtils

internal class ContactStringConverter(private val bundle: ResourceBundle) : StringConverter<ContactTarget>() {
    private fun formatContact(email: ContactEmail, contact: Contact): String {
        // If the name contains a comma or an ampersand, put it in quotes.
        var displayName: String? = contact.displayName

        // Quoting keeps the separators inside the name, so "Smith, Ann" becomes "\"Smith, Ann\"
        // <address>".
        if (StringUtils.containsAny(displayName, ",&")) {
            displayName = "\"" + displayName + "\""
        }

        return displayName + " <" + email.address + ">"
    }

    override fun fromString(s: String): ContactTarget? {
        for (contact in ContactManager.getInstance()!!.contacts) {
            // This is a cheap prefix check before formatting. One leading quote is removed so that
            // quoted names still match, and a null display name becomes an empty prefix that
            // passes for every string.
            if (StringUtils.startsWith(StringUtils.removeStart(s, "\""), StringUtils.defaultString(contact.displayName))) {
                for (email in ContactManager.getInstance()!!.getEmailsForContact(contact)) {
                    // Only an exact match with the formatted text counts, and the first contact
                    // email that matches wins.
                    if (StringUtils.equals(s, formatContact(email, contact))) {
                        return ContactTarget(email)
                    }
                }
            }
        }
        
        // The prefix is the bundle's "group" string followed by ": ", the same form that toString
        // writes.
        if (s.startsWith(bundle.getString("group") + ": ")) {
            val groupName = s.substring((bundle.getString("group") + ": ").length)
            for (group in ContactManager.getInstance()!!.groupCache.items) {
                // Titles must match exactly and the first match is returned; text that matches no
                // email or group ends up as null below.
                if (group.title == groupName) {
                    return ContactTarget(group)
                }
            }
        }

        return null
    }

    override fun toString(target: ContactTarget?): String? {
        if (target == null) {
            return ""
        }
        if (target.email != null) {
            val email = target.email
            // The contact already attached to the email is used first, otherwise it is looked up
            // in the contact cache by its key.
            val contact = email!!._fkContact ?: ContactManager.getInstance()!!.contactCache.getContact(email.fkContact)
            if (contact != null) {
                return formatContact(email, contact)
            } else {
                // Without a contact, the email's own display name is shown with no address.
                return email.displayName
            }
        }
        else if(target.group != null) {
            val group = target.group
            return bundle.getString("group") + ": " + group!!.title;
        }
        
        return ""
    }
}
