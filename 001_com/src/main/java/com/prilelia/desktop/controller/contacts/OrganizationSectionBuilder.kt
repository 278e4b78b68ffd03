/*
 * Builds the editable grid for one organization of a contact. It adds labeled rows in a fixed
 * order, from rel and the primary flag through department, job description, company, symbol and
 * title. Each row's setter writes edits straight back into the ContactOrganization, so the pane
 * edits that object directly. A primary organization is also stored in the controller's shared
 * selectedOrganization property.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactOrganization
import javafx.scene.layout.Pane

internal class OrganizationSectionBuilder(private val controller: ContactEditController) :
    (ContactOrganization) -> Pane
{
    override fun invoke(contactOrganization: ContactOrganization): Pane {
        val organizationPane = controller.createLabelEditGridPane(controller.firstColWidth - 31)

        // The rel row offers the values from getAvailableRel, shown as localized labels. The rel
        // given as otherLabel has its free text read from and stored in the organization's label.
        organizationPane.addLabeledEntry(
            controller.getResourceString("rel"),
            contactOrganization.rel,
            ContactOrganization.getAvailableRel(),
            { rel -> ContactOrganization.getRelLabel(controller.programSettings.resourceBundle, rel) },
            { contactOrganization.rel = it },
            otherLabel = "http://schemas.google.com/g/2005#other",
            otherText = contactOrganization.label,
            setOtherText = { contactOrganization.label = it }
        )

        // The primary row receives the shared selectedOrganization property and this organization,
        // together with the setter for prim.
        organizationPane.addLabeledEntry(
            controller.getResourceString("primary"),
            contactOrganization.prim,
            controller.selectedOrganization,
            contactOrganization,
            { contactOrganization.prim = it }
        )

        organizationPane.addLabeledEntry(
            controller.getResourceString("department"),
            contactOrganization.orgDepartment,
            { contactOrganization.orgDepartment = it }
        )

        organizationPane.addLabeledEntry(
            controller.getResourceString("jobdescription"),
            contactOrganization.orgJobDescription,
            { contactOrganization.orgJobDescription = it }
        )

        // Company, symbol and title use dedicated updater objects instead of inline lambdas, so
        // their write-back behavior lives in those classes.
        organizationPane.addLabeledEntry(
            controller.getResourceString("company"),
            contactOrganization.orgName,
            OrgNameUpdater(contactOrganization)
        )

        organizationPane.addLabeledEntry(
            controller.getResourceString("symbol"),
            contactOrganization.orgSymbol,
            OrgSymbolUpdater(contactOrganization)
        )

        organizationPane.addLabeledEntry(
            controller.getResourceString("contacttitle"),
            contactOrganization.orgTitle,
            OrgTitleUpdater(contactOrganization)
        )

        // This runs after all rows are added. If several primary organizations are built, the last
        // one built stays selected.
        if (contactOrganization.prim) {
            controller.selectedOrganization.set(contactOrganization)
        }

        return organizationPane
    }

}
