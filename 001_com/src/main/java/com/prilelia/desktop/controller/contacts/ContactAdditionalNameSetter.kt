/*
 * Callback that copies edited text, untrimmed, into the bound contact's additional name.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.Contact

internal class ContactAdditionalNameSetter(private val contact: Contact) : (String) -> Unit {
    override fun invoke(text: String) {
        contact.additionalName = text
    }
}
