package com.prilelia.desktop.controller

import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.modularlayout.LayoutContext

/**
 * Prepares the settings once the data is open.
 */
object SettingsInitializer {

    /** Writes the settings that were set before the database was open. */
    fun init(settings: LayoutContext) {
        PropertyUtils.save()
    }
}
