/*
 * Stores the edited full name trimmed, with null staying null, and sets the controller's
 * fullNameOverridden flag on every edit.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.Contact
import org.apache.commons.lang.StringUtils

internal class FullNameSetter(
    private val contact: Contact,
    private val controller: ContactEditCardDAVController
) : (String?) -> Unit {
  override fun invoke(fullName: String?) {
    contact.fullName = StringUtils.trim(fullName)
    controller.fullNameOverridden = true
  }
}
