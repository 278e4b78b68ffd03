package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactEmail

/**
 * Stores the display name unchanged; null is stored as given.
 */
internal class EmailDisplayNameSetter(private val email: ContactEmail) : (String?) -> Unit {
  override fun invoke(displayName: String?) {
    email.displayName = displayName
  }
}
