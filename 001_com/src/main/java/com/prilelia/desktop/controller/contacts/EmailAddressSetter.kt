package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactEmail

/**
 * Stores the typed address unchanged; unlike FullNameSetter, no trimming happens.
 */
internal class EmailAddressSetter(private val email: ContactEmail) : (String?) -> Unit {
  override fun invoke(address: String?) {
    email.address = address
  }
}
