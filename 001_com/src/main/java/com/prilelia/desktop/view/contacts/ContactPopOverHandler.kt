/*
 * Handles an event on a contact list item by building a new pop-over each time. It fills the
 * pop-over with a ContactDetailsView of the item's contact, with its buttons hidden, and shows it
 * anchored to the item with the arrow at its right center.
 */
package com.prilelia.desktop.view.contacts

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.view.modularlayout.LayoutContext
import javafx.event.Event
import javafx.event.EventHandler
import org.controlsfx.control.PopOver

/**
 * Shows the details of a contact list item in a pop-over.
 */
internal class ContactPopOverHandler(private val item: ContactListItem, private val layout: LayoutContext) : EventHandler<Event> {
    override fun handle(event: Event?) {
        val popOver = DialogUtils.createPopOver()
        popOver.arrowLocation = PopOver.ArrowLocation.RIGHT_CENTER
        val popOverController = ContactDetailsView(item.contact, layout)
        popOverController.setShowButtons(false)
        popOver.contentNode = popOverController
        popOver.show(item)
    }
}
