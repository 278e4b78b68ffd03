/*
 * Event handler that forwards any event it receives to the wrapper's image-view click method.
 */
package com.prilelia.desktop.view

import javafx.event.Event
import javafx.event.EventHandler

internal class ImageViewClickHandler(private val wrapper: WritableHintWrapper) : EventHandler<Event> {

	override fun handle(arg0: Event) {
		wrapper.onImageViewClicked()
	}
}
