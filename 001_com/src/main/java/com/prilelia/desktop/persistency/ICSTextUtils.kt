package com.prilelia.desktop.persistency

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Formats dates as the values of iCalendar (RFC 5545) lines.
 */
object ICSTextUtils {

    /**
     * @return the date as an iCalendar DATE value (yyyyMMdd) in the given time zone
     */
    @JvmStatic
    fun formatDate(date: Date?, timeZoneId: String?): String {
        return format("yyyyMMdd", date, timeZoneId)
    }

    /**
     * @return the date as an iCalendar local DATE-TIME value (yyyyMMdd'T'HHmmss) in the given time zone
     */
    @JvmStatic
    fun formatDateTime(date: Date?, timeZoneId: String?): String {
        return format("yyyyMMdd'T'HHmmss", date, timeZoneId)
    }

    private fun format(pattern: String, date: Date?, timeZoneId: String?): String {
        val format = SimpleDateFormat(pattern, Locale.US)
        format.timeZone = if (timeZoneId != null) TimeZone.getTimeZone(timeZoneId) else TimeZone.getDefault()
        return format.format(date)
    }
}
