/*
 * Callable that stores a nullable content string on the bound contact exactly as received.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.Contact

internal class ContentSetter(
    private val contact: Contact
) : (String?) -> Unit {
    override fun invoke(value: String?) {
        contact.content = value
    }
}
