package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactEmail

/**
 * Stores the free-text label that goes with the other rel choice.
 */
internal class EmailLabelSetter(private val email: ContactEmail) : (String?) -> Unit {
  override fun invoke(label: String?) {
    email.label = label
  }
}
