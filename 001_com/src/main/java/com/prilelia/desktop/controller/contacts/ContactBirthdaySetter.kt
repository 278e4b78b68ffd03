/*
 * Callback that stores edited birthday text, null included, on the bound contact without trimming
 * or parsing.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.Contact

internal class ContactBirthdaySetter(private val contact: Contact) : (String?) -> Unit {
    override fun invoke(text: String?) {
        contact.birthday = text
    }
}
