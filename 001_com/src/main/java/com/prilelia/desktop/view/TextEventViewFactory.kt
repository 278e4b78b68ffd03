/*
 * Picks the text event view class from the integer property agendastyle, which defaults to 3 when
 * unset. Values 1 to 4 map to fixed classes. Any other value gives the wide text view with its
 * last argument true, where style 2 passes false.
 */
package com.prilelia.desktop.view

import com.prilelia.desktop.foundation.CalendarActionsManager
import com.prilelia.desktop.model.db.SimpleEvent
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.util.Date
import javafx.scene.text.Font

object TextEventViewFactory {

    @JvmStatic
    fun createEventView(simpleEvent: SimpleEvent, calendarActionsManager: CalendarActionsManager, date: Date?,
                        date2: Date?, font: Font?, programSettings: LayoutContext): TextEventView {

        // With no saved style, the default 3 selects SearchAgendaViewTextEventView; a stored 0 or
        // 7 falls to the else branch.
        return when (PropertyUtils.getIntegerProperty("agendastyle", 3)) {
            1 -> SearchAgendaViewWideTextTimeRightEventView(simpleEvent, calendarActionsManager, null, null, font, programSettings)
            2 -> SearchAgendaViewWideTextEventView(simpleEvent, calendarActionsManager, null, null, font, programSettings, false)
            3 -> SearchAgendaViewTextEventView(simpleEvent, calendarActionsManager, null, null, font, programSettings)
            4 -> SearchAgendaViewAgendaViewTextEventViewWhite(simpleEvent, calendarActionsManager, null, null, font, programSettings)
            else -> SearchAgendaViewWideTextEventView(simpleEvent, calendarActionsManager, null, null, font, programSettings, true)
        }
    }

}
