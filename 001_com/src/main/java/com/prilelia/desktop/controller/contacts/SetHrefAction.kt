/*
 * Stores an edited string, possibly null, as the href of one contact website.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactWebsite

internal class SetHrefAction(private val website: ContactWebsite) : (String?) -> Unit {
    override fun invoke(p1: String?) {
        website.href = p1
    }
}
