package com.prilelia.common.exchange

import com.prilelia.common.exchange.json.GraphPatternedRecurrence
import com.prilelia.common.exchange.json.GraphRange
import java.util.Date
import java.util.TimeZone
import microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeek
import microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeekIndex
import microsoft.exchange.webservices.data.core.enumeration.property.time.Month
import microsoft.exchange.webservices.data.property.complex.recurrence.pattern.Recurrence
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * The RRULEs that the EWS sync (ExchangeCalendarSyncManager) and the Graph sync (ExchangeGraphSyncer) make of the
 * recurrences Exchange gives.
 */
class ExchangeCalendarUtilsTest {

    @Test
    fun exchangeRecurrencesBecomeValidRules() {
        // Both Exchange patterns and the Graph rule start from this one instant; only the rule
        // text is compared, so the start never appears in it.
        val start = Date(1_767_603_600_000L)
        // Weekday with Last must become BYSETPOS=-1 over the five weekdays, the last
        // Monday-to-Friday of each month.
        val lastWeekdayOfTheMonth = Recurrence.RelativeMonthlyPattern(start, 1, DayOfTheWeek.Weekday, DayOfTheWeekIndex.Last)
        val fourthThursdayOfNovember = Recurrence.RelativeYearlyPattern(start, Month.November, DayOfTheWeek.Thursday, DayOfTheWeekIndex.Fourth)
        // The count is set after the pattern is built and must come out as COUNT=10, with no
        // UNTIL.
        val tenDays = Recurrence.DailyPattern(start, 1).apply { numberOfOccurrences = 10 }
        // Graph: ten days, the rule with its COUNT as ExchangeGraphSyncer builds it before it adds the range's end
        val graphTenDays = StringBuilder("RRULE:FREQ=DAILY;COUNT=10")
        // A "numbered" range must add nothing, since the COUNT is already in the rule, so the
        // fourth expected rule equals the EWS one.
        ExchangeCalendarUtils.appendRangeEnd(GraphPatternedRecurrence().apply { range = GraphRange().apply { type = "numbered"; numberOfOccurrences = 10 } },
            graphTenDays, null, TimeZone.getTimeZone("UTC"))
        assertEquals(listOf("RRULE:FREQ=MONTHLY;BYSETPOS=-1;BYDAY=MO,TU,WE,TH,FR", "RRULE:FREQ=YEARLY;BYMONTH=11;BYSETPOS=4;BYDAY=TH", "RRULE:FREQ=DAILY;COUNT=10",
            "RRULE:FREQ=DAILY;COUNT=10"),
            listOf(lastWeekdayOfTheMonth, fourthThursdayOfNovember, tenDays).map { ExchangeCalendarUtils.recurrenceToRrule(it, null, null) } + graphTenDays.toString())
    }
}
