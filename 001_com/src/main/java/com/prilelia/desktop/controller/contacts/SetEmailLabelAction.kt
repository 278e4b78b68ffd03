/*
 * Stores an edited string, possibly null, as the label of one contact email.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactEmail

internal class SetEmailLabelAction(private val email: ContactEmail) : (String?) -> Unit {
    override fun invoke(p1: String?) {
        email.label = p1
    }

}
