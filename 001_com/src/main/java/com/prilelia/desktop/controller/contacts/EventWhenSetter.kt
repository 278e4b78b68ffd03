/*
 * Stores the date entry's string as the event's when value.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactEvent

internal class EventWhenSetter(private val event: ContactEvent) : (String?) -> Unit {
  override fun invoke(whenValue: String?) {
    event.whenEvent = whenValue
  }
}
