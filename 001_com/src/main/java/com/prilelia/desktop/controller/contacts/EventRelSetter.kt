/*
 * Callback that stores the rel chosen in the combo box on the event.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactEvent

internal class EventRelSetter(private val event: ContactEvent) : (String?) -> Unit {
  override fun invoke(rel: String?) {
    event.rel = rel
  }
}
