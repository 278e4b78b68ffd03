/*
 * Callback that trims surrounding whitespace from edited text and stores the result as the
 * contact's nickname.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.Contact

import org.apache.commons.lang.StringUtils

internal class ContactNicknameSetter(private val contact: Contact) : (String?) -> Unit {
    override fun invoke(text: String?) {
        // A null value passes through as null rather than throwing.
        contact.nickname = StringUtils.trim(text)
    }
}
