/*
 * Expands a non-recurring event into one DayEntry for each calendar day it covers. It also joins
 * string lists into URL-encoded, semicolon-separated text.
 */
package com.prilelia.common.formatting

import com.prilelia.desktop.model.db.SimpleEvent
import com.prilelia.desktop.persistency.CalendarDataManager
import java.net.URLEncoder
import java.util.ArrayList
import java.util.Date
import microsoft.exchange.webservices.data.property.complex.StringList

open class DayEntry private constructor(@JvmField var date: Date) {
    companion object {
        @JvmStatic
        fun joinEncoded(list: StringList): String {
            return list.joinToString(";") { URLEncoder.encode(it, "utf-8") }
        }
        @JvmStatic
        fun expandEventDays(event: SimpleEvent, manager: CalendarDataManager): List<DayEntry> {
            if (event.isRecurring) throw IllegalArgumentException()
            var endTime = event.endTime
            // An all-day end is exclusive, so one millisecond is taken off. A one-day event ending
            // at the next midnight then yields one entry, not two.
            if (event.isAllday && endTime!!.after(event.startTime)) {
                endTime = Date(endTime.time - 1L)
            }
            return collectDays(manager.adjustDate(event.startTime), manager.adjustDate(endTime), manager)
        }
        /**
         * Both ends are included. An empty list comes back when start is after end.
         */
        private fun collectDays(start: Date, end: Date, manager: CalendarDataManager): List<DayEntry> {
            val entries = ArrayList<DayEntry>()
            var current = start
            while (!current.after(end)) {
                entries.add(DayEntry(current))
                current = manager.addDays(1, current)
            }
            return entries
        }
    }
}
