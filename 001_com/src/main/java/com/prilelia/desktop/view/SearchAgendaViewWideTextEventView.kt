/*
 * A search-result version of the wide text event view, where the caller's showTime goes straight
 * to the superclass and the context supplies the database and bundle. Its init builds a
 * SearchableViewMeta from this view, the context and the event, and a date or time is always
 * displayed.
 */
package com.prilelia.desktop.view

import com.prilelia.desktop.foundation.CalendarActionsManager
import com.prilelia.desktop.model.db.SimpleEvent
import com.prilelia.desktop.view.agenda.WideTextEventView
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.util.Date
import javafx.scene.text.Font

class SearchAgendaViewWideTextEventView(simpleEvent: SimpleEvent, calendarActionsManager: CalendarActionsManager, date: Date?, date1: Date?, font: Font?,
									programSettings: LayoutContext, showTime: Boolean) :
		WideTextEventView(simpleEvent, programSettings.database, calendarActionsManager, showTime,false, date, date1, true, font, programSettings.bundle,
				false, true, true, true, false, programSettings) {

	/**
	 * This stores the constructor argument, which would otherwise only be passed to the
	 * superclass.
	 */
	val calendarActionsManager: CalendarActionsManager = calendarActionsManager

	init {
		SearchableViewMeta(this, programSettings, simpleEvent)
	}

	override fun isAlwaysDisplayDateOrTime(): Boolean = true

}
