/*
 * Builds an editable grid pane for one postal address: a bold header with its label, then rows for
 * street, city, postcode and country. Each row shows the current value and is paired with a setter
 * action bound to this same address object, so the pane and the model share that instance. Row
 * captions come from the controller's getString by key.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactStructuredPostalAddress
import com.prilelia.desktop.view.LabelEditGridPane
import javafx.scene.layout.Pane

internal class PostalAddressPaneBuilder(
    /**
     * Builds the content of a postal address entry.
     */
    private val controller: ContactEditExchangeController
) : (Any?) -> Pane {

    override fun invoke(structuredPostalAddress: Any?): Pane {
        // Any argument other than a ContactStructuredPostalAddress throws ClassCastException.
        structuredPostalAddress as ContactStructuredPostalAddress

        val pane: LabelEditGridPane = controller.createLabelGridPane(controller.firstColWidth - 31.0)
        pane.addBoldHeader(structuredPostalAddress.label)
        pane.addLabeledEntry(
            controller.getString("street"),
            structuredPostalAddress.street,
            SetStreetAction(structuredPostalAddress)
        )
        pane.addLabeledEntry(
            controller.getString("city"), structuredPostalAddress.city,
            SetCityAction(structuredPostalAddress)
        )
        pane.addLabeledEntry(
            controller.getString("postcode"), structuredPostalAddress.postcode,
            SetPostcodeAction(structuredPostalAddress)
        )
        pane.addLabeledEntry(
            controller.getString("country"), structuredPostalAddress.country,
            SetCountryAction(structuredPostalAddress)
        )
        return pane
    }

}
