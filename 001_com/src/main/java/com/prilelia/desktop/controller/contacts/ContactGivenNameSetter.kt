/*
 * Callback that copies edited text, unchanged and untrimmed, into the bound contact's given name.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.Contact

internal class ContactGivenNameSetter(private val contact: Contact) : (String) -> Unit {
    override fun invoke(text: String) {
        contact.givenName = text
    }
}
