/*
 * Click handler that clears the popup's combo box to null and then closes the popup.
 */
package com.prilelia.desktop.view.edit

import javafx.event.Event
import javafx.event.EventHandler

internal class ClearValueHandler(private val popup: TimeOnlyPopup) : EventHandler<Event>
{

    override fun handle(event: Event)
    {
        popup.combo.setValue(null)
        popup.hide()
    }
}
