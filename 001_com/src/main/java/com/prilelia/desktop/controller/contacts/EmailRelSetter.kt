package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactEmail

/**
 * Stores the rel chosen in the combo box; null is stored as given.
 */
internal class EmailRelSetter(private val email: ContactEmail) : (String?) -> Unit {
  override fun invoke(rel: String?) {
    email.rel = rel
  }
}
