/*
 * Event handler that removes the given chip box from the field's row and does nothing if the box
 * is already gone.
 */
package com.prilelia.desktop.view

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.layout.HBox

internal class RemoveChipHandler(private val field: MultiAutocompleteField, private val box: HBox) : EventHandler<Event> {
	override fun handle(arg0: Event) {
		field.hBox.children.remove(box)
	}

}
