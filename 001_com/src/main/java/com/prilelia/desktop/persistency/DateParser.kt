package com.prilelia.desktop.persistency

import java.time.LocalDate

/**
 * Reads the dates the contact editors store as text.
 */
object DateParser {

    /**
     * @return the date of a text in the form yyyy-MM-dd (as the date entries write it), null if there is none.
     */
    fun parseDate(calendarData: CalendarDataManager, text: String?): LocalDate? =
        if (text.isNullOrBlank()) null else LocalDate.parse(text)
}
