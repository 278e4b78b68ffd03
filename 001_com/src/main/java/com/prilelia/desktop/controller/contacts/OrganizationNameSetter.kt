/*
 * Function object that writes an edited organization name, null included, straight into the
 * wrapped ContactOrganization without checks.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactOrganization

internal class OrganizationNameSetter(private val organization: ContactOrganization) : (String?) -> Unit {
    override fun invoke(organizationName: String?) {
        organization.orgName = organizationName
    }
}
