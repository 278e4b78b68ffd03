/*
 * Forwards both database change callbacks to the calendar bar, which rebuilds all its labels for
 * data and filter changes alike.
 */
package com.prilelia.desktop.view.calendarselectionbar

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.persistency.CalendarDataListener

class CalendarSelectionBarListener internal constructor(private val bar: CalendarSelectionBar) : CalendarDataListener {
    override fun calendarDataChanged() {
        // The rebuild changes scene nodes, so it is posted to the FX thread instead of running in
        // the caller's thread.
        DialogUtils.runOnFxThread {
            bar.rebuildButtons()
        }
    }

    override fun calendarDataFilterChanged() {
        DialogUtils.runOnFxThread {
            bar.rebuildButtons()
        }
    }
}
