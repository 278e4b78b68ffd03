/*
 * Builds the editor pane for one structured postal address, with one labeled entry per field; each
 * entry writes back through a setter bound to the address. The street, neighborhood, city,
 * subregion, region and postcode setters also get the controller and a shared formatted-address
 * TextArea, which the same pane later shows. The extended address, P.O. box, country and country
 * code setters get neither. Neighborhood, subregion, region and the formatted address also receive
 * the selected property of checkShowAllAttributes.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactStructuredPostalAddress
import javafx.scene.control.TextArea
import javafx.scene.layout.Pane

internal class PostalAddressRowBuilder(private val editController: ContactEditController) : (ContactStructuredPostalAddress) -> Pane {
    override fun invoke(contactStructuredPostalAddress: ContactStructuredPostalAddress): Pane {
        val leg = editController.createLabelEditGridPane(editController.firstColWidth - 31.0)
        // The rel entry takes its labels from PostalAddressRelLabeler, a fallback rel string, and
        // a setter for the custom label.
        leg.addLabeledEntry(editController.getResourceString("rel"), contactStructuredPostalAddress.rel, ContactStructuredPostalAddress.getAvailableRel(),
                PostalAddressRelLabeler(editController),
                PostalAddressRelSetter(contactStructuredPostalAddress),
                false, "http://schemas.google.com/g/2005#other", contactStructuredPostalAddress.label, PostalAddressLabelSetter(contactStructuredPostalAddress))

        // This is created before the field rows because their setters hold this exact instance. It
        // starts with the stored formatted address.
        val formattedAddressTextArea = TextArea(contactStructuredPostalAddress.formattedAddress)

        // The primary entry is handed the controller's selectedAddress property together with this
        // address; the same property is set at the end of this method.
        leg.addLabeledEntry(editController.getResourceString("primary"), contactStructuredPostalAddress.prim, editController.selectedAddress, contactStructuredPostalAddress, PostalAddressPrimSetter(contactStructuredPostalAddress))
        leg.addLabeledEntry(editController.getResourceString("street"), contactStructuredPostalAddress.street, PostalAddressStreetSetter(contactStructuredPostalAddress, editController, formattedAddressTextArea))
        leg.addLabeledEntry(editController.getResourceString("extendedaddress"), contactStructuredPostalAddress.extendedAddress, ExtendedAddressSetter(contactStructuredPostalAddress))
        leg.addLabeledEntry(editController.getResourceString("pobox"), contactStructuredPostalAddress.pobox, POBoxSetter(contactStructuredPostalAddress))
        leg.addLabeledEntry(
            editController.getResourceString("neighborhood"),
            editController.checkShowAllAttributes.selectedProperty(),
            contactStructuredPostalAddress.neighborhood,
            NeighborhoodSetter(contactStructuredPostalAddress, editController, formattedAddressTextArea)
        )

        leg.addLabeledEntry(editController.getResourceString("city"), contactStructuredPostalAddress.city, PostalAddressCitySetter(contactStructuredPostalAddress, editController, formattedAddressTextArea))
        leg.addLabeledEntry(
            editController.getResourceString("subregion"),
            editController.checkShowAllAttributes.selectedProperty(),
            contactStructuredPostalAddress.subregion,
            PostalSubregionSetter(contactStructuredPostalAddress, editController, formattedAddressTextArea)
        )
        leg.addLabeledEntry(
            editController.getResourceString("region"),
            editController.checkShowAllAttributes.selectedProperty(),
            contactStructuredPostalAddress.region,
            PostalRegionSetter(contactStructuredPostalAddress, editController, formattedAddressTextArea)
        )
        leg.addLabeledEntry(editController.getResourceString("postcode"), contactStructuredPostalAddress.postcode, PostalCodeSetter(contactStructuredPostalAddress, editController, formattedAddressTextArea))
        leg.addLabeledEntry(editController.getResourceString("country"), contactStructuredPostalAddress.country, PostalCountrySetter(contactStructuredPostalAddress))
        leg.addLabeledEntry(editController.getResourceString("countrycode"), contactStructuredPostalAddress.countryCode, PostalCountryCodeSetter(contactStructuredPostalAddress))
        // Passing formattedAddressTextArea here makes the displayed text area the same object the
        // field setters were given, rather than a new one.
        leg.addLabeledTextAreaEntry(
            editController.getResourceString("formattedaddress"),
            editController.checkShowAllAttributes.selectedProperty(),
            contactStructuredPostalAddress.formattedAddress,
            PostalFormattedAddressSetter(contactStructuredPostalAddress),
            formattedAddressTextArea
        )

        // A prim address claims selectedAddress after all entries exist. If several addresses are
        // prim, the last one built wins.
        if (contactStructuredPostalAddress.prim) {
            editController.selectedAddress.set(contactStructuredPostalAddress)
        }
        return leg
    }
}
