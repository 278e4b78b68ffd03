/*
 * Produces a new, empty ContactEmail on each invocation.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactEmail

internal object EmailFactory : () -> ContactEmail {
    override fun invoke(): ContactEmail = ContactEmail()
}
