package com.prilelia.desktop.view.edit

import com.prilelia.desktop.model.db.CustomerNotification
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.network.contacts.ContactManager
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.view.RemoveableRow
import java.util.ResourceBundle
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.scene.Node

class MobilePhoneRowHandler(private val view: EditView, private val event: Event, private val store:CalendarDataManager,
    private val resources: ResourceBundle, private val anchorNode: Node
): EventHandler<ActionEvent> {
    override fun handle(actionEvent: ActionEvent?) {
        for (attendeeWithAddress in view.attendeesControl.rows) {
            val notification = CustomerNotification()
            val row = CustomerNotificationRow(notification, event, store, resources, view.layoutContext)
            // the chosen address wins over the attendee's own e-mail
            val contactEmail = attendeeWithAddress.second
            val contactDetails =
                if (contactEmail != null) ContactManager.getInstance()!!.findContactByEmail(contactEmail.address)
                else ContactManager.getInstance()!!.findContactByEmail(attendeeWithAddress.first.email)
            val findFirst =
                contactDetails?.phoneNumbers?.find { it.isMobile() }
            if (findFirst != null) {
                row.tfPhone.text = findFirst.text
                row.imageViewContact.image =
                    ContactManager.getContactImage(contactDetails!!.contact)
                val newRow = RemoveableRow(row)
                view.notificationRows.add(newRow)
                view.paneRows.addRow(newRow, anchorNode)
            }
        }
    }

}
