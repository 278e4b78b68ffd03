/*
 * A search-result version of the wide event view with the time on the right, which gets its
 * database and bundle from the layout context and passes fixed flags up. Its init builds a
 * SearchableViewMeta from this view, the context and the event, and a date or time is always
 * shown.
 */
package com.prilelia.desktop.view

import com.prilelia.desktop.foundation.CalendarActionsManager
import com.prilelia.desktop.model.db.SimpleEvent
import com.prilelia.desktop.view.agenda.WideTextTimeRightEventView
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.util.Date
import javafx.scene.text.Font

class SearchAgendaViewWideTextTimeRightEventView(simpleEvent: SimpleEvent, calendarActionsManager: CalendarActionsManager, date: Date?, date1: Date?, font: Font?,
												 programSettings: LayoutContext) :
		WideTextTimeRightEventView(simpleEvent, programSettings.database, calendarActionsManager, true, true, date, date1, true, font, programSettings.bundle, false, true, programSettings) {

	/**
	 * This keeps the argument that would otherwise only reach the superclass.
	 */
	val calendarActionsManager: CalendarActionsManager = calendarActionsManager

	init {
		SearchableViewMeta(this, programSettings, simpleEvent)
	}

	override fun isAlwaysDisplayDateOrTime(): Boolean = true

}
