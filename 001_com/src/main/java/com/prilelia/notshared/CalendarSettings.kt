package com.prilelia.notshared

import app.content.UiUtils
import com.prilelia.android.ConvertTranslations
import com.prilelia.desktop.foundation.CalendarActionsManager
import java.util.ResourceBundle

/**
 * What the shared calendar sync code needs from the program: translations, credentials access,
 * the resolver for content and the calendar actions. The desktop's LayoutContext provides it.
 */
interface CalendarSettings {
    val context: ConvertTranslations
    val passwordKey: UiUtils<*>
    val contentResolver: UiUtils<*>
    val calendarActionsManager: CalendarActionsManager

    fun resourceBundle(): ResourceBundle
}
