/*
 * Callable that stores the value as the contact's nickname after StringUtils.trim, so outer
 * whitespace is dropped and null stays null.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.Contact
import org.apache.commons.lang.StringUtils

internal class NicknameSetter(
    private val contact: Contact
) : (String?) -> Unit {
    override fun invoke(value: String?) {
        contact.nickname = StringUtils.trim(value)
    }
}
