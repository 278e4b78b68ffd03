/*
 * Builds the editing pane for one organization. It is a label grid whose first column is 31 units
 * narrower than the controller's first column. The pane holds job description, name and department
 * entries in that order, and each entry writes edits straight back through its setter. Two of the
 * entries get live bindings on the organization's position in the controller's organization
 * entries.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactOrganization
import javafx.beans.binding.Bindings
import javafx.beans.value.ObservableNumberValue
import javafx.scene.layout.Pane

internal class OrganizationPaneBuilder(
    private val controller: ContactEditExchangeController
) : (ContactOrganization) -> Pane {
    override fun invoke(organization: ContactOrganization): Pane {
        val pane = controller.createLabelGridPane(controller.firstColWidth - 31.0)

        // Job description and department are only enabled for the first organization
        val jobDescriptionLabel = controller.getString("jobdescription")
        // organizationEntries must already be set, or !! throws. At index 0 the binding is true;
        // at index 2 it is false. The result must be an ObservableNumberValue, or the cast throws.
        val index = controller.indexOfBinding(organization, controller.organizationEntries!!)
        pane.addLabeledEntry(
            jobDescriptionLabel,
            Bindings.equal(0, index as ObservableNumberValue),
            organization.orgJobDescription,
            OrgJobDescriptionSetter(organization),
        )

        val nameLabel = controller.getString("name")
        val orgName = organization.orgName
        pane.addLabeledEntry(
            nameLabel,
            orgName,
            OrgNameSetter(organization),
        )

        val departmentLabel = controller.getString("department")
        // This is a second, separate index binding for the department entry; it follows the same
        // rule as the job description binding.
        val index2 = controller.indexOfBinding(organization, controller.organizationEntries!!)
        pane.addLabeledEntry(
            departmentLabel,
            Bindings.equal(0, index2 as ObservableNumberValue),
            organization.orgDepartment,
            OrgDepartmentSetter(organization),
        )

        return pane
    }
}
