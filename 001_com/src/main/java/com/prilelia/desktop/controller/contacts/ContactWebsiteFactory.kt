/*
 * Shared single instance that creates a fresh, empty ContactWebsite on every call.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactWebsite

internal class ContactWebsiteFactory private constructor() : () -> ContactWebsite {
    override fun invoke(): ContactWebsite {
        return ContactWebsite()
    }

    /**
     * Only this instance can exist, since the constructor is private.
     */
    companion object {
        val instance = ContactWebsiteFactory()
    }
}
