/*
 * Builds the editing row for one contact event. It holds a rel combo box whose "other" choice is
 * paired with free text kept in the event's label, and a yyyy-MM-dd date entry tied to whenEvent.
 * Both controls write back through their setters.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactEvent
import javafx.scene.layout.Pane

internal class EventRowBuilder(private val controller: ContactEditController) : (ContactEvent) -> Pane {

  override fun invoke(e: ContactEvent): Pane =
      controller.createLabelEditGridPane(controller.firstColWidth - 31.0).apply {
        addLabeledEntry(controller.getResourceString("contactevent"), ContactEditController.createRow(
            controller.getRelComboBox(controller.getResourceString("rel"), e.rel, ContactEvent.getAvailableRel(),
                EventRelLabelProvider(controller), EventRelSetter(e), otherLabel = "other", otherText = e.label,
                setOtherText = EventLabelSetter(e)), controller.getDateEntry(controller.getResourceString("when"), e.whenEvent,
            "yyyy-MM-dd", EventWhenSetter(e))))
      }
}
