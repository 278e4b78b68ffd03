/*
 * Callback that stores an edited city string, null included, on the wrapped postal address.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactStructuredPostalAddress

internal class CitySetter(private val address: ContactStructuredPostalAddress) : (String?) -> Unit {
  override fun invoke(city: String?) {
    address.city = city
  }
}
