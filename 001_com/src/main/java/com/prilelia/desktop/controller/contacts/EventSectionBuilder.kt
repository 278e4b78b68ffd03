/*
 * Builds the pane for one contact event: a label with the event's localized rel next to a
 * yyyy-MM-dd date field. Edits in the date field write back into the event's whenEvent.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactEvent
import javafx.scene.control.Label
import javafx.scene.layout.Pane

internal class EventSectionBuilder(private val controller: ContactEditExchangeController) :
    (ContactEvent) -> Pane
{
    override fun invoke(evt: ContactEvent): Pane {
        // The width is firstColWidth minus 31, the same offset the IM and organization builders
        // use.
        val first = controller.createLabelGridPane(controller.firstColWidth - 31)
        val mainReminderBox = controller.createHBox(
            Label(
                ContactEvent.getRelLabel(controller.programSettings.resourceBundle, evt.rel)
            ),
            controller.getDateEntry(
                controller.getString("when"),
                evt.whenEvent,
                "yyyy-MM-dd",
                { evt.whenEvent = it }
            )
        )

        first.addLabeledEntry(
            controller.getString("contactevent"),
            mainReminderBox
        )

        return first
    }

}
