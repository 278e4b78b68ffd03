/*
 * Appends each matching contact to the given list and ignores the area code; a null list means
 * nothing is added.
 */
package com.prilelia.desktop.view.contacts

import com.prilelia.desktop.view.edit.MatchingContactSink

internal class ContactCollector : MatchingContactSink<ContactDetails> {
    override fun addMatchingContactObjects(contact: ContactDetails, contactObjects: MutableList<ContactDetails>?, areaCode: String?) {
        contactObjects?.add(contact) ?: return
    }
}
