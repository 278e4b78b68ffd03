/*
 * Helpers for Exchange event sync: exposes calendar sync settings and checks whether both ends of
 * an event use UTC.
 */
package com.prilelia.common.exchange

import com.prilelia.desktop.model.db.Event
import org.apache.commons.lang.StringUtils

object ExchangeEventUtils {
    fun getSettings(): Map<String, String>  {
        return ExchangeCalendarSyncManager.settings
    }

    @JvmStatic
    fun isUtcEvent(event: Event): Boolean {
        return StringUtils.equals(event.startTimeZone, "UTC") && StringUtils.equals(event.endTimeZone, "UTC")
    }
}
