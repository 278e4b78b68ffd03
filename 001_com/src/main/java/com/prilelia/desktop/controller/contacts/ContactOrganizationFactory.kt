/*
 * Creates a fresh ContactOrganization with default constructor values on every invocation.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactOrganization

internal object ContactOrganizationFactory : () -> ContactOrganization {
    override fun invoke(): ContactOrganization = ContactOrganization()
}
