/*
 * Handles a click on an entry point link in a collapsed conference header. It consumes the click,
 * opens the entry point's URI in the system browser, expands the item and re-renders it in a later
 * pulse.
 */
package com.prilelia.desktop.view.detail

import com.prilelia.desktop.controller.Browser
import com.prilelia.desktop.model.oauth2.EventListEntry.ConferenceData.EntryPoints
import java.net.URI
import javafx.application.Platform
import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

internal class EntryPointClickHandler<T : Event>(
    private val points: EntryPoints,
    private val item: ConferenceDetailViewItem
) : EventHandler<Event> {
    private fun rebuildItem(item: ConferenceDetailViewItem) {
        item.render()
    }

    override fun handle(event: Event) {
        val me: MouseEvent = event as MouseEvent
        me.consume()
        // URI.create throws if the URI string is null or malformed, and then the item stays
        // collapsed.
        Browser.openURLWithSystemBrowser(URI.create(points.uri))
        item.collapsed = false
        Platform.runLater {
            rebuildItem(item)
        }
    }
}
