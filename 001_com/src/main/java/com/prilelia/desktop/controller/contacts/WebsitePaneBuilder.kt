/*
 * Builds the editing pane for one website. It is a label-edit grid whose first column is 31 units
 * narrower than the controller's first column. The pane has one row holding a primary check box, a
 * rel combo box and a URL text field. Each control writes back into the website through its own
 * setter.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.foundation.withPrompt
import com.prilelia.desktop.model.db.ContactWebsite
import javafx.scene.layout.Pane

internal class WebsitePaneBuilder(
    private val controller: ContactEditController
) : (ContactWebsite) -> Pane {
    override fun invoke(website: ContactWebsite): Pane {
        val pane = controller.createLabelEditGridPane(controller.firstColWidth - 31.0)

        // The check box shares controller.selectedWebsite with the other website rows. The combo
        // box offers ContactWebsite's available rel values, shown through WebsiteRelLabelProvider,
        // and also receives "other" along with the website's label and label setter.
        pane.addLabeledEntry(
            controller.getResourceString("website"),
            ContactEditController.createRow(
                controller.getCheckBox(
                    controller.getResourceString("primary"),
                    website.prim,
                    controller.selectedWebsite,
                    website,
                    WebsitePrimSetter(website)
                ),
                controller.getRelComboBox(
                    controller.getResourceString("rel"),
                    website.rel,
                    ContactWebsite.getAvailableRel(),
                    WebsiteRelLabelProvider(controller),
                    WebsiteRelSetter(website),
                    false,
                    "other",
                    website.label,
                    WebsiteLabelSetter(website)
                ),
                controller.getTextField(website.href, WebsiteHrefSetter(website)).withPrompt("URL")
            )
        )

        // A primary website becomes the selected one as its pane is built. If several websites are
        // primary, the last one built wins.
        if (website.prim) {
            controller.selectedWebsite.set(website)
        }

        return pane
    }
}
