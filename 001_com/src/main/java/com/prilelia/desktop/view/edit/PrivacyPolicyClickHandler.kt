/*
 * On any handled event, opens the provider's privacy policy link in a browser, passing along the
 * localized privacy policy string from the dialog's bundle.
 */
package com.prilelia.desktop.view.edit

import com.prilelia.desktop.controller.Browser
import com.prilelia.desktop.model.json.AvailableLocationServiceProvider

import javafx.event.Event
import javafx.event.EventHandler

internal class PrivacyPolicyClickHandler<T : Event?> internal constructor(private val dialog: LocationSearchDialog, private val provider: AvailableLocationServiceProvider) : EventHandler<Event> {

    override fun handle(event: Event?) {
        Browser.openURL(dialog.myProgramSettings.bundle.getString("privacypolicy"), this.provider.privacypolicy)
    }
}
