/*
 * Starts a server search on the list view for any event it receives.
 */
package com.prilelia.desktop.view.mails

import javafx.event.Event
import javafx.event.EventHandler

internal class SearchOnServerClickHandler internal constructor(private val listView: MailListView) :
    EventHandler<Event> {
    override fun handle(event: Event) {
        listView.onSearchOnServer()
    }
}
