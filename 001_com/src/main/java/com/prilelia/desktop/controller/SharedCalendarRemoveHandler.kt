/*
 * JavaFX event handler that removes one shared calendar. It drops the calendar's email from
 * sharedCalendars, removes the entry from the list view, then persists the shared calendars.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.SettingsTransfer
import javafx.event.Event
import javafx.event.EventHandler

internal class SharedCalendarRemoveHandler(private val sharedResources: ExchangeSharedResources, private val sharedCalendar: SettingsTransfer) : EventHandler<Event> {
    override fun handle(t: Event) {
        sharedResources.sharedCalendars.remove(sharedCalendar.email)
        sharedResources.listViewSharedCalendars.items.remove(sharedCalendar)
        sharedResources.persistSharedCalendars()
    }
}
