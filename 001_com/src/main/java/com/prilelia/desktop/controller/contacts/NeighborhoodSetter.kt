/*
 * Callable that sets the address's neighborhood and then has the controller redraw the formatted
 * address into the bound text area.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactStructuredPostalAddress
import javafx.scene.control.TextArea

internal class NeighborhoodSetter(
    private val address: ContactStructuredPostalAddress,
    private val controller: ContactEditController,
    private val area: TextArea
) : (String?) -> Unit {
    override fun invoke(value: String?) {
        // This must be assigned before the recompute, so the recompute reads the new neighborhood.
        address.neighborhood = value
        controller.recomputeFormattedAddress(address, area)
    }
}
