package com.prilelia.desktop.view

import com.prilelia.desktop.model.db.SimpleEvent
import com.prilelia.desktop.view.modularlayout.LayoutContext
import javafx.scene.Node
import javafx.scene.control.Tooltip

/**
 * Gives a search result view of an event the facts a result list needs besides its title:
 * a tooltip with the event's date and calendar.
 */
class SearchableViewMeta(view: Node, programSettings: LayoutContext, simpleEvent: SimpleEvent) {

    init {
        val database = programSettings.database
        val date = if (simpleEvent.isAllday) database.getDateFormat().format(simpleEvent.startTime) else database.formatDateTime(simpleEvent.startTime)
        val calendar = database.getCalendarOf(simpleEvent)?.displayName
        Tooltip.install(view, Tooltip(if (calendar == null) date else "$date, $calendar"))
    }
}
