/*
 * Converts AccountOptions values to and from their display names for JavaFX controls.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.controller.SetupCalDAVAccountController.AccountOptions

import javafx.util.StringConverter

class AccountOptionsConverter internal constructor() : StringConverter<AccountOptions>() {
    override fun toString(`object`: AccountOptions?): String {
        // A null option becomes an empty string.
        return `object`?.displayName ?: ""
    }

    override fun fromString(string: String?): AccountOptions {
        // Text that matches no display name, including null, falls back to CALDAV, so the result
        // is never null.
        return AccountOptions.values()
            .find { it.displayName == string }
            ?: AccountOptions.CALDAV
    }
}
