/*
 * Writes a string into the contact's content and sets the content type to plain text on every
 * call, replacing any earlier type.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.Contact

internal class ContactContentSetter(private val contact: Contact) :
    (String) -> Unit
{
    override fun invoke(value: String) {
        contact.content = value
        contact.contentType = "TEXT_PLAIN"
    }
}
