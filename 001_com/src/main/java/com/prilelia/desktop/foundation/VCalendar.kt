/*
 * Writes a calendar as iCalendar text: each attribute line with CRLF, then each event's own block,
 * all wrapped in BEGIN and END VCALENDAR lines.
 */
package com.prilelia.desktop.foundation

import com.prilelia.desktop.persistency.LineContent

class VCalendar(val events:List<VEvent>, private val attributes:List<LineContent>) {
    fun serialize():String {
        val sb = StringBuilder("BEGIN:VCALENDAR\r\n")
        sb.append(attributes.joinToString(separator = "") { it.serialize() + "\r\n" })
        sb.append(events.joinToString(separator = "") { it.serialize() })
        sb.append("END:VCALENDAR\r\n")
        return sb.toString()
    }
}
