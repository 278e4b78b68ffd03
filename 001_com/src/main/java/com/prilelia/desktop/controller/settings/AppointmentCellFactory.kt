/*
 * Renders one list row per Exchange appointment as its subject followed by its start in
 * parentheses, for example "Review (start value)"; empty rows get no text.
 */
package com.prilelia.desktop.controller.settings

import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.util.Callback
import microsoft.exchange.webservices.data.core.service.item.Appointment

/**
 * Shows the Exchange appointments found by the Exchange debug view: subject and start.
 */
class AppointmentCellFactory : Callback<ListView<Appointment>, ListCell<Appointment>> {

    override fun call(param: ListView<Appointment>): ListCell<Appointment> {
        return object : ListCell<Appointment>() {
            override fun updateItem(item: Appointment?, empty: Boolean) {
                super.updateItem(item, empty)
                // Setting null for empty cells clears a reused cell, so it does not keep the text
                // of an appointment it showed before.
                text = if (empty || item == null) null else "${item.subject} (${item.start})"
            }
        }
    }
}
