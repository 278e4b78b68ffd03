/*
 * Copies the primary checkbox's state into the email's prim flag.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactEmail

internal class PrimaryFlagSetter(private val email: ContactEmail) : (Boolean) -> Unit {
  override fun invoke(prim: Boolean) {
    email.prim = prim
  }
}
