package com.prilelia.desktop.network

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.util.Date
import java.util.GregorianCalendar
import java.util.TimeZone

/** The iCalendar durations that imported events (DURATION) and alarms (TRIGGER, sign cut off by the caller) give. */
class DurationParserTest {

    @Test
    fun readsDurationsInMinutesAndAddsDaysAsCalendarDays() {
        // P1DT2H is 24*60+120 = 1560 and P2W is 14*1440 = 20160; PT90S gives 1, as seconds are cut
        // to whole minutes.
        assertEquals(listOf(15, 90, 1560, 20160, 1),
            listOf("PT15M", "PT1H30M", "P1DT2H", "P2W", "PT90S").map { DurationParser(it).parse() })

        // Europe/Berlin goes to summer time on 29 March 2026: one day after noon is noon again, 23 hours later.
        val zone = TimeZone.getTimeZone("Europe/Berlin")
        val start = Date(1_774_695_600_000L) // 2026-03-28 12:00 +01:00
        // 82,800,000 ms later, which is 23 hours, because the day is added as a calendar day in
        // the zone.
        assertEquals(Date(1_774_778_400_000L), DurationParser("P1D").applyTo(GregorianCalendar(zone), start))
        assertEquals(Date(1_774_695_600_000L + 5_400_000L), DurationParser("PT1H30M").applyTo(GregorianCalendar(zone), start))
    }
}
