/*
 * Reads an iCalendar text line by line and fills an ICSEventInfo with the summary, location,
 * description, start and end of the first VEVENT. Dates go through IcalRecurrenceParser with the
 * store's time zone. The companion decodes quoted-printable text.
 */
package com.prilelia.desktop.persistency.icsimport

import com.prilelia.desktop.persistency.CalendarEventStore
import com.prilelia.desktop.persistency.ContentLineReader
import com.prilelia.desktop.persistency.IcalRecurrenceParser
import com.prilelia.desktop.persistency.LineContent
import org.apache.commons.codec.net.QuotedPrintableCodec
import java.nio.charset.StandardCharsets
import java.util.Date

/**
 * Reads the event of an invitation (the iCalendar text of a mail).
 */
class ICSParser {

    /**
     * Fields stay null when the event lacks the matching property.
     */
    class ICSEventInfo {
        var summary: String? = null
        var location: String? = null
        var description: String? = null
        var startDateTime: Date? = null
        var endDateTime: Date? = null
    }

    /**
     * @return the first event of the text; times without a zone are in the store's time zone.
     */
    fun parse(text: String, store: CalendarEventStore): ICSEventInfo {
        val info = ICSEventInfo()
        val dateParser = IcalRecurrenceParser()
        val reader = ContentLineReader(text)
        var inEvent = false
        while (reader.hasNextLine()) {
            val line = LineContent(reader.nextLine())
            // Property names are compared in upper case, but the BEGIN and END values must match
            // exactly.
            val name = line.name.uppercase()
            if (name == "BEGIN" && line.value == "VEVENT") {
                inEvent = true
            } else if (name == "END" && line.value == "VEVENT") {
                // Reading stops at the first END:VEVENT, so later events are never read.
                break
            } else if (inEvent) {
                // Properties outside an event are skipped; a repeated property keeps its last
                // value.
                when (name) {
                    "SUMMARY" -> info.summary = line.value
                    "LOCATION" -> info.location = line.value
                    "DESCRIPTION" -> info.description = line.value
                    "DTSTART" -> info.startDateTime = dateParser.parseDateValue(line, store.timeZone)
                    "DTEND" -> info.endDateTime = dateParser.parseDateValue(line, store.timeZone)
                }
            }
        }
        return info
    }

    companion object {
        /**
         * Decodes a quoted-printable (UTF-8) value, soft line breaks included.
         */
        @JvmStatic
        fun decodeQuotedPrintable(text: String): String = QuotedPrintableCodec(StandardCharsets.UTF_8, true).decode(text)
    }
}
