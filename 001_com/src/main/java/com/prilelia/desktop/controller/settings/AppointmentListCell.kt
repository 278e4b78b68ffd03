package com.prilelia.desktop.controller.settings

import javafx.scene.control.ListCell

import microsoft.exchange.webservices.data.core.service.item.Appointment

/**
 * Cell for displaying a single Exchange EWS appointment. It shows the start time and the
 * title.
 */
class AppointmentListCell internal constructor(): ListCell<Appointment>() {
	override fun updateItem(item: Appointment?, empty: Boolean) {
		super.updateItem(item, empty)
		if (empty) {
			text = ""
		} else {
			// A null start or subject is printed as "null" by the string template.
			text = "${item?.start}: ${item?.subject}"
		}

	}
}
