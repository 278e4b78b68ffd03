/*
 * Callable that stores a nullable job description on the bound organization, with no trimming
 * applied.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactOrganization

internal class OrgJobDescriptionSetter(
    private val organization: ContactOrganization
) : (String?) -> Unit {
    override fun invoke(value: String?) {
        organization.orgJobDescription = value
    }
}
