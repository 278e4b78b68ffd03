/*
 * Builds a grid pane with one labelled row for a website: a label naming its rel beside a text
 * field that shows its href. The text field has a URL prompt and is bound to a SetHrefAction for
 * this same ContactWebsite, so the pane and the model share that instance.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.foundation.withPrompt
import com.prilelia.desktop.model.db.ContactWebsite
import com.prilelia.desktop.view.LabelEditGridPane
import javafx.scene.control.Label
import javafx.scene.layout.Pane

internal class WebsitePaneBuilder2(
    /**
     * Builds the content of a website entry.
     */
    private val controller: ContactEditExchangeController
) : (Any?) -> Pane {

    override fun invoke(website: Any?): Pane {
        // Any other argument type throws ClassCastException.
        website as ContactWebsite
        val pane: LabelEditGridPane = controller.createLabelGridPane(controller.firstColWidth - 31.0)
        pane.addLabeledEntry(
            controller.getString("website"),
            controller.createHBox(
                Label(ContactWebsite.getRelLabel(controller.programSettings.resourceBundle, website.rel)
                ),
                controller.getTextField(website.href,
                    SetHrefAction(website)
                )
                    .withPrompt("URL")))

        return pane
    }

}
