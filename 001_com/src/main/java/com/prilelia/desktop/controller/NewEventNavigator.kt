package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.CalendarActionsManager
import com.prilelia.desktop.view.modularlayout.LayoutContext

/**
 * Held by the main window for the navigation to newly created events (nothing calls into it yet).
 */
class NewEventNavigator(private val actions: CalendarActionsManager, private val settings: LayoutContext)
