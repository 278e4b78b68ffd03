/*
 * Callback that writes the edited, possibly null organization name into the bound
 * ContactOrganization.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactOrganization

internal class OrgNameUpdater(private val organization: ContactOrganization) : (String?) -> Unit {
    override fun invoke(p1: String?) {
        organization.orgName = p1
    }
}
