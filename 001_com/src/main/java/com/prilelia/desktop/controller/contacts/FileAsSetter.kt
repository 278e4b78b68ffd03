/*
 * Callable that stores the value as the contact's file-as name after StringUtils.trim, so outer
 * whitespace is dropped and null stays null.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.Contact
import org.apache.commons.lang.StringUtils

internal class FileAsSetter(
    private val contact: Contact
) : (String?) -> Unit {
    override fun invoke(value: String?) {
        contact.fileAs = StringUtils.trim(value)
    }
}
