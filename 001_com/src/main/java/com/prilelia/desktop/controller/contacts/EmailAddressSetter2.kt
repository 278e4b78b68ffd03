/*
 * Writes text, possibly null, into the address of the bound ContactEmail.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactEmail

internal class EmailAddressSetter2(
        private val email: ContactEmail) : (String?) -> Unit {

    override fun invoke(s: String?) {
        this.email.address = s
    }
}
