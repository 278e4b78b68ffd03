/*
 * Callable that stores a non-null string as the bound contact's given name, untrimmed.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.Contact

internal class GivenNameSetter(
    private val contact: Contact
) : (String) -> Unit {
    override fun invoke(value: String) {
        contact.givenName = value
    }
}
