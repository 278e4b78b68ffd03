/*
 * Callback that trims surrounding whitespace from edited text and stores the result as the
 * contact's file-as value.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.Contact

import org.apache.commons.lang.StringUtils

internal class ContactFileAsSetter(private val contact: Contact) : (String?) -> Unit {
    override fun invoke(text: String?) {
        // StringUtils.trim returns null for null input, so a cleared field stores null.
        contact.fileAs = StringUtils.trim(text)
    }
}
