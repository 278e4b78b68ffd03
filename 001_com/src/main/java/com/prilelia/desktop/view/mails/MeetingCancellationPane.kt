/*
 * Shows the calendar event that a cancellation mail refers to. It reads the event.evt attachment
 * as JSON, looks up the Event whose identifier equals the eventID field, and adds a text event
 * view for it. If there is no attachment or no matching event, the pane stays empty.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.model.db.SimpleEvent
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.network.mail.MailAttachments
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.view.SearchAgendaViewTextEventView
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.io.ByteArrayInputStream
import javafx.scene.layout.VBox
import org.codehaus.jackson.map.ObjectMapper

class MeetingCancellationPane(mailMessage: MailMessage, programSettings: LayoutContext) : VBox() {
    init {
        MailAttachments.getAttachments(mailMessage).find { it.filename == "event.evt" }?.let { mailAttachment ->
            val jsonNode = ObjectMapper().readTree(ByteArrayInputStream(mailAttachment.data))
            // The found event is cast to SimpleEvent for the view.
            Database.getInstance().selectFirst(Event::class.java, "identifier=?", listOf(jsonNode.get("eventID").textValue))?.let { event ->
                children.add(SearchAgendaViewTextEventView(event as SimpleEvent, programSettings.calendarActionsManager, null, null, null, programSettings))
            }
        }
    }
}
