/*
 * Works as a three-argument change listener: when a calendar is present, it stores 0 in soundindex
 * for true and 1 for false, then saves the calendar through the shared Database.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.persistency.Database

internal class CalendarSoundToggle(private val calendar: Calendar?) : Function3<Any?, Any?, Boolean, Unit> {
    override fun invoke(observable: Any?, oldValue: Any?, newValue: Boolean) {
        if (calendar != null) {
            calendar.soundindex = if (newValue) 0 else 1
            Database.getInstance().save(calendar)
        }
    }
}
