/*
 * Opens the entry point's URI in the system browser when its expanded-view link is clicked.
 */
package com.prilelia.desktop.view.detail

import com.prilelia.desktop.controller.Browser
import com.prilelia.desktop.model.oauth2.EventListEntry.ConferenceData.EntryPoints
import java.net.URI
import javafx.event.Event
import javafx.event.EventHandler

internal class UriClickHandler<T : Event>(private val points: EntryPoints) : EventHandler<Event> {
    override fun handle(event: Event) {
        Browser.openURLWithSystemBrowser(URI.create(points.uri))
    }
}
