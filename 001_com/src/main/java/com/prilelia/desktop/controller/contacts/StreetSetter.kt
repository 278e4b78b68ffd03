/*
 * Callback that stores the edited street, null included, on the wrapped postal address.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactStructuredPostalAddress

internal class StreetSetter(private val address: ContactStructuredPostalAddress) : (String?) -> Unit {
  override fun invoke(street: String?) {
    address.street = street
  }
}
