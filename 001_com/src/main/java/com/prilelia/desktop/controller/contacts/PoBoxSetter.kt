/*
 * Callback that stores the edited post office box, null included, on the postal address.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactStructuredPostalAddress

internal class PoBoxSetter(private val address: ContactStructuredPostalAddress) : (String?) -> Unit {
  override fun invoke(pobox: String?) {
    address.pobox = pobox
  }
}
