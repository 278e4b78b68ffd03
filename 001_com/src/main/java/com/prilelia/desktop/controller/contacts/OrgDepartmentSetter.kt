/*
 * Callable that stores a nullable department string on the bound organization, with no trimming
 * applied.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactOrganization

internal class OrgDepartmentSetter(
    private val organization: ContactOrganization
) : (String?) -> Unit {
    override fun invoke(value: String?) {
        organization.orgDepartment = value
    }
}
