/*
 * Opens the location search provider's link in the browser when the event fires, passing the
 * provider's name along; the event itself is not read.
 */
package com.prilelia.desktop.view.edit

import com.prilelia.desktop.controller.Browser
import com.prilelia.desktop.model.json.AvailableLocationServiceProvider
import javafx.event.Event
import javafx.event.EventHandler

/**
 * Opens the website of the location search provider.
 */
internal class ProviderLinkHandler<T : Event?> internal constructor(private val provider: AvailableLocationServiceProvider) : EventHandler<Event> {

    override fun handle(event: Event?) {
        Browser.openURL(provider.name, provider.link)
    }
}
