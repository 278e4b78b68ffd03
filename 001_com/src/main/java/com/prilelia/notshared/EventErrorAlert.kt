/*
 * Shows a modal JavaFX error dialog about one calendar event and then opens that event for
 * editing. showErrorLater can be called from any thread because it only queues showErrorAlert on
 * the application thread.
 */
package com.prilelia.notshared

import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.model.db.SimpleEvent
import com.prilelia.desktop.view.SearchAgendaViewTextEventView
import com.prilelia.desktop.view.modularlayout.LayoutContext
import javafx.application.Platform
import javafx.scene.control.Alert

object EventErrorAlert {

    @JvmStatic
    fun showErrorLater(event: Event, s: String?, programSettings: CalendarSettings) {
        Platform.runLater {
            showErrorAlert(programSettings, s, event)
        }
    }

    private fun showErrorAlert(programSettings: CalendarSettings, s: String?, event: Event) {
        val alert = Alert(Alert.AlertType.ERROR)
        alert.title = programSettings.resourceBundle().getString("error")
        alert.contentText = s
        // The event must be a SimpleEvent and programSettings must be a LayoutContext, or these
        // casts throw ClassCastException.
        val simpleEvent = event as SimpleEvent
        val manager = programSettings.calendarActionsManager
        alert.graphic = SearchAgendaViewTextEventView(simpleEvent, manager, null, null, null, programSettings as LayoutContext)
        alert.showAndWait()
        // showAndWait blocks, so editing starts only after the user closes the dialog.
        programSettings.actions.editEvent(event)
    }

}
