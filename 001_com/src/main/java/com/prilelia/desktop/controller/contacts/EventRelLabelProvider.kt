/*
 * Turns an event rel value into display text through ContactEvent.getRelLabel and the controller's
 * resource bundle.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactEvent

internal class EventRelLabelProvider(
    private val controller: ContactEditController) : (String) -> String {

  override fun invoke(rel: String): String =
      ContactEvent.getRelLabel(controller.programSettings.resourceBundle, rel)
}
