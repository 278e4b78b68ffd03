package com.prilelia.common.exchange.json

import com.prilelia.common.formatting.WindowsTimeZones
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.joda.time.DateTimeZone
import org.joda.time.LocalDate

/**
 * A point in time of the Graph API: the local date and time ("2017-04-15T12:00:00.0000000") in the named time zone.
 */
class GraphDateTimeTimeZone {

    var dateTime: String? = null
    var timeZone: String? = null

    fun before(date: Date): Boolean = toDate()!!.before(date)

    /** The day of this point in time in the given time zone. */
    fun asLocalDate(zone: DateTimeZone): LocalDate = LocalDate(toDate()!!.time, zone)

    companion object {
        fun from(date: Date, zone: TimeZone): GraphDateTimeTimeZone = GraphDateTimeTimeZone().also {
            it.dateTime = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH).apply { timeZone = zone }.format(date)
            it.timeZone = zone.id
        }
    }
}

/** The point in time; the fraction of a second beyond milliseconds is dropped. */
fun GraphDateTimeTimeZone.toDate(): Date? {
    val text = dateTime ?: return null
    val dot = text.indexOf('.')
    val normalized = if (dot < 0) "$text.000" else (text + "00").substring(0, dot + 4)
    return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH).apply {
        timeZone = javaTimeZone()
    }.parse(normalized)
}

/** A calendar at this point in time, in its time zone. */
fun GraphDateTimeTimeZone.toCalendar(): Calendar? {
    val date = toDate() ?: return null
    return Calendar.getInstance(javaTimeZone()).apply { time = date }
}

/** The time zone, named by a Java or a Windows time zone ID (UTC when none). */
private fun GraphDateTimeTimeZone.javaTimeZone(): TimeZone {
    val id = timeZone ?: "UTC"
    return TimeZone.getTimeZone(WindowsTimeZones.WINDOWS_TIMEZONE_IDS[id] ?: id)
}
