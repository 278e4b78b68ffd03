/*
 * Stores the combo box's free "other" text as the event's label.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactEvent

internal class EventLabelSetter(private val event: ContactEvent) : (String?) -> Unit {
  override fun invoke(label: String?) {
    event.label = label
  }
}
