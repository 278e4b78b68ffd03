/*
 * Maps a rel value to its display text through ContactWebsite.getRelLabel. It reads the resource
 * bundle from the controller's program settings on every call.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactWebsite

internal class WebsiteRelLabelProvider(
    private val controller: ContactEditController
) : (String) -> String {
    override fun invoke(value: String): String {
        return ContactWebsite.getRelLabel(controller.programSettings.resourceBundle, value)
    }
}
