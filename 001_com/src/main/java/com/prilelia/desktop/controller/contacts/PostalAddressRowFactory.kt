/*
 * Builds the edit pane for one structured postal address, adding one labeled entry per field in a
 * fixed order that sets their order on screen. Current values are read from the address when the
 * pane is built, and each entry writes changes back through a dedicated setter object bound to
 * that same address. Captions come from the controller's resource strings, and the two choice
 * lists come from ContactStructuredPostalAddress.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactStructuredPostalAddress
import javafx.scene.layout.Pane

internal class PostalAddressRowFactory(private val controller: ContactEditCardDAVController) :
        (ContactStructuredPostalAddress) -> Pane {
    // Adressfeld
    override fun invoke(contactStructuredPostalAddress: ContactStructuredPostalAddress): Pane {
        // Width follows the same rule as the other row factories: first column width minus 31.0,
        // so 180.0 becomes 149.0.
        return controller.createLabelEditGridPane(
                controller.firstColWidth - 31.0
        ).apply {
            // Rel choice with a free label: values come from getAvailableRel, display text from
            // PostalRelLabelProvider, and both rel and label write back through their own setters;
            // the flag is false where the phone row passes true.
            addLabeledEntry(
                    controller.getResourceString("rel"),
                    contactStructuredPostalAddress.rel,
                    ContactStructuredPostalAddress.getAvailableRel(),
                    PostalRelLabelProvider(controller),
                    PostalRelSetter(contactStructuredPostalAddress),
                    false,
                    "http://schemas.google.com/g/2005#other",
                    contactStructuredPostalAddress.label,
                    PostalLabelSetter(contactStructuredPostalAddress)
            )

            // Mail class choice has no fixed rel string, label value or label setter, so those
            // three arguments are null, and it also receives the show-all checkbox's selected
            // property. House name and region below take that same property, while street, PO box,
            // city, postcode and country do not.
            addLabeledEntry(
                    controller.getResourceString("mailclass"),
                    contactStructuredPostalAddress.mailClass,
                    ContactStructuredPostalAddress.getAvailableMailClass(),
                    PostalMailClassLabelProvider(controller),
                    PostalMailClassSetter(contactStructuredPostalAddress),
                    false,
                    null,
                    null,
                    null,
                    controller.checkShowAllAttributes.selectedProperty()
            )

            // Hausname
            addLabeledEntry(
                    controller.getResourceString("housename"),
                    controller.checkShowAllAttributes.selectedProperty(),
                    contactStructuredPostalAddress.housename,
                    PostalHousenameSetter(contactStructuredPostalAddress)
            )
            // Straße
            addLabeledEntry(
                    controller.getResourceString("street"),
                    contactStructuredPostalAddress.street,
                    StreetSetter(contactStructuredPostalAddress)
            )
            // Postfach
            addLabeledEntry(
                    controller.getResourceString("pobox"),
                    contactStructuredPostalAddress.pobox,
                    PoBoxSetter(contactStructuredPostalAddress)
            )
            // Stadt
            addLabeledEntry(
                    controller.getResourceString("city"),
                    contactStructuredPostalAddress.city,
                    CitySetter(contactStructuredPostalAddress)
            )
            // Bundesstaat
            addLabeledEntry(
                    controller.getResourceString("region"),
                    controller.checkShowAllAttributes.selectedProperty(),
                    contactStructuredPostalAddress.region,
                    PostalRegionSetter2(contactStructuredPostalAddress)
            )
            // Postleitzahl
            addLabeledEntry(
                    controller.getResourceString("postcode"),
                    contactStructuredPostalAddress.postcode,
                    PostalPostcodeSetter(contactStructuredPostalAddress)
            )
            // Land
            addLabeledEntry(
                    controller.getResourceString("country"),
                    contactStructuredPostalAddress.country,
                    PostalCountrySetter2(contactStructuredPostalAddress)
            )
        }
    }

}
