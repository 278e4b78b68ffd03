/*
 * Callable that stores the value as the contact's title after StringUtils.trim, so outer
 * whitespace is dropped and null stays null.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.Contact
import org.apache.commons.lang.StringUtils

internal class TitleSetter(
    private val contact: Contact
) : (String?) -> Unit {
    override fun invoke(value: String?) {
        contact.title = StringUtils.trim(value)
    }
}
