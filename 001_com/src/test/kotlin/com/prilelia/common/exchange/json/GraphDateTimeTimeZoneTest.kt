package com.prilelia.common.exchange.json

import java.util.Date
import java.util.TimeZone
import org.joda.time.DateTimeZone
import org.joda.time.LocalDate
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * The Graph API's points in time (local date and time plus a Windows or IANA zone name), as ExchangeGraphSyncer reads
 * them from and writes them into events.
 */
class GraphDateTimeTimeZoneTest {

    private fun point(dateTime: String, timeZone: String?) = GraphDateTimeTimeZone().also {
        it.dateTime = dateTime
        it.timeZone = timeZone
    }

    @Test
    fun readsWindowsAndIanaZonesAndSevenDigitFractionsAndWritesBack() {
        // 12:00 in Berlin (summer time) is 10:00 UTC, under the Windows name Graph sends and under the IANA name
        val berlin = point("2017-04-15T12:00:00.0000000", "W. Europe Standard Time")
        // Date.UTC counts years from 1900 and months from 0. Berlin is UTC+2 then, so 12:00 local
        // is 10:00 UTC.
        assertEquals(Date.UTC(117, 3, 15, 10, 0, 0), berlin.toDate()!!.time)
        assertEquals(berlin.toDate(), point("2017-04-15T12:00:00", "Europe/Berlin").toDate())
        // With a null zone the time reads as UTC, and a one-digit fraction ".5" counts as 500 ms.
        assertEquals(Date.UTC(117, 3, 15, 10, 0, 0) + 500, point("2017-04-15T10:00:00.5", null).toDate()!!.time)

        // 23:30 in Los Angeles is already the next day in UTC; asLocalDate gives the day in the zone asked for
        val evening = point("2017-04-15T23:30:00.0000000", "Pacific Standard Time")
        assertEquals(LocalDate(2017, 4, 15), evening.asLocalDate(DateTimeZone.forID("America/Los_Angeles")))
        assertEquals(LocalDate(2017, 4, 16), evening.asLocalDate(DateTimeZone.UTC))
        assertEquals(TimeZone.getTimeZone("America/Los_Angeles"), evening.toCalendar()!!.timeZone)
        // Los Angeles is UTC−7 then, so 23:30 is 06:30 UTC on the next day; the bound lies one
        // minute after it.
        assertTrue(evening.before(Date(Date.UTC(117, 3, 16, 6, 31, 0))))

        // Written for upload in the event's zone, read back to the same instant
        val written = GraphDateTimeTimeZone.from(berlin.toDate()!!, TimeZone.getTimeZone("Asia/Tokyo"))
        // Tokyo is UTC+9, so 10:00 UTC is written as 19:00, with three fraction digits and no
        // offset; the zone goes in its own field.
        assertEquals("2017-04-15T19:00:00.000", written.dateTime)
        assertEquals("Asia/Tokyo", written.timeZone)
        assertEquals(berlin.toDate(), written.toDate())
    }
}
