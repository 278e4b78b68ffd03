/*
 * An agenda event view for search results that gets its database and bundle from the layout
 * context and passes fixed flags to the superclass. Its init builds a SearchableViewMeta from this
 * view, the context and the event, and it always reports that a date or time is shown.
 */
package com.prilelia.desktop.view

import com.prilelia.desktop.foundation.CalendarActionsManager
import com.prilelia.desktop.model.db.SimpleEvent
import com.prilelia.desktop.view.agenda.AgendaViewTextEventViewWhite
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.util.Date
import javafx.scene.text.Font

class SearchAgendaViewAgendaViewTextEventViewWhite(simpleEvent: SimpleEvent, calendarActionsManager: CalendarActionsManager, date: Date?, date1: Date?, font: Font?,
															  programSettings: LayoutContext) :
		AgendaViewTextEventViewWhite(simpleEvent, programSettings.database, calendarActionsManager, date, date1, true, font, programSettings.bundle, true, true, programSettings) {

	/**
	 * This is kept as a property because the constructor parameter would otherwise only reach the
	 * superclass.
	 */
	val calendarActionsManager: CalendarActionsManager = calendarActionsManager

	init {
		SearchableViewMeta(this, programSettings, simpleEvent)
	}

	override fun isAlwaysDisplayDateOrTime(): Boolean = true

}
