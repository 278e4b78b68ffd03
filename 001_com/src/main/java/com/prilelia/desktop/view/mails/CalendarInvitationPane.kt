package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.network.NewEventData
import com.prilelia.desktop.persistency.icsimport.ICSParser
import com.prilelia.desktop.view.SearchAgendaViewTextEventView
import com.prilelia.desktop.view.custom.OptionPanelBuilder
import com.prilelia.desktop.view.modularlayout.LayoutContext
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.geometry.Insets
import javafx.scene.control.Button
import javafx.scene.layout.VBox

/**
 * Shows a calendar invitation as an event preview with a save button. bodyHtml is handed to
 * ICSParser as the invitation source and is parsed once, when the pane is built.
 */
class CalendarInvitationPane(bodyHtml: String, programSettings: LayoutContext) : VBox() {

    companion object {

        /**
         * Copies the parsed invitation into a new event and creates it. Every click calls
         * createEvent again. The action event is not used.
         */
        private fun saveInvitation(invitation: ICSParser.ICSEventInfo, programSettings: LayoutContext, e: ActionEvent) {
            val eventData = NewEventData()

            eventData.title = invitation.summary
            eventData.location = invitation.location
            eventData.note = invitation.description
            eventData.startDate = invitation.startDateTime
            eventData.endDate = invitation.endDateTime

            programSettings.calendarActionsManager
                .createEvent(null, eventData)

        }

    }

    init {
        val parsedInvitation = ICSParser().parse(bodyHtml, programSettings.database)

        // This event is only for the preview and is not saved here. It is placed in the database's
        // default edit calendar so the agenda view can show it.
        val simpleEvent = Event().also {
            it.title = parsedInvitation.summary
            it.startTime = parsedInvitation.startDateTime
            it.endTime = parsedInvitation.endDateTime
            it.location = parsedInvitation.location
            it.comment = parsedInvitation.description
            it.fkCalendar = programSettings.database.defaultEditCalendar.pk
        }


        val panelBuilder = OptionPanelBuilder(this)
        panelBuilder.addLabel("")
        panelBuilder.addNode(SearchAgendaViewTextEventView(simpleEvent, programSettings.calendarActionsManager, null, null, null,
            programSettings))
        val saveButton = Button(programSettings.bundle.getString("save")).apply {
            onAction = EventHandler<ActionEvent> { e ->
                saveInvitation(parsedInvitation, programSettings, e)
            }
        }

        panelBuilder.addNode(saveButton)
        // The top margin of 16 separates the button from the preview above it.
        VBox.setMargin(saveButton, Insets(16.0, 0.0, 0.0, 8.0))

    }

}
