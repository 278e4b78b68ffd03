/*
 * Builds the edit row for one contact organization: a label-edit grid pane holding a single
 * localized "name" entry whose edits flow back into the organization through
 * OrganizationNameSetter.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactOrganization
import javafx.scene.layout.Pane

internal class OrganizationRowFactory(private val controller: ContactEditCardDAVController) : (ContactOrganization) -> Pane {
    // Zeile für die Organisation
    override fun invoke(contactOrganization: ContactOrganization): Pane {
        // The pane width is the controller's first column width minus 31.0, so a first column of
        // 200.0 gives 169.0.
        return controller.createLabelEditGridPane(
                controller.firstColWidth - 31.0
        ).apply {
            // Organisations-Name
            addLabeledEntry(
                    controller.getResourceString("name"),
                    contactOrganization.orgName,
                    OrganizationNameSetter(contactOrganization)
            )
        }
    }
}
