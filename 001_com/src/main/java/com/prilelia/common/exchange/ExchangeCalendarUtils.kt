/*
 * Converts Exchange recurrence data into iCalendar RRULE strings, parses the timestamp formats
 * used by Exchange and Graph payloads, computes the next date of a Graph patterned recurrence, and
 * checks whether a shared mailbox folder can be bound. recurrenceToRrule picks a frequency for
 * each EWS pattern subclass and passes its builder to appendEnd, which adds an UNTIL or COUNT
 * clause. appendRangeEnd does the same for a Graph recurrence range, writing into a builder the
 * caller owns. nextOccurrence steps through Joda LocalDate values and relies on dayNames and
 * matchesPositionInMonth for the relative patterns. Each call creates its own formatters and
 * calendars, and the object holds no mutable state.
 */
package com.prilelia.common.exchange

import com.prilelia.common.exchange.json.GraphPatternedRecurrence

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

import microsoft.exchange.webservices.data.core.ExchangeService
import microsoft.exchange.webservices.data.core.enumeration.misc.error.ServiceError
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName
import microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeek
import microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeekIndex
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException
import microsoft.exchange.webservices.data.core.service.folder.Folder
import microsoft.exchange.webservices.data.property.complex.FolderId
import microsoft.exchange.webservices.data.property.complex.Mailbox
import microsoft.exchange.webservices.data.property.complex.recurrence.pattern.Recurrence

import com.prilelia.desktop.foundation.DateUtils
import org.apache.commons.lang.StringUtils
import org.joda.time.DurationFieldType
import org.joda.time.LocalDate
import org.joda.time.LocalTime

object ExchangeCalendarUtils {

    /**
     * Returns null for a null recurrence or for any pattern subclass not handled below. INTERVAL
     * is written only when it differs from 1, and the two yearly branches never write it. Example:
     * a weekly pattern every 2 weeks on Monday and Friday with 10 occurrences gives
     * RRULE:FREQ=WEEKLY;INTERVAL=2;COUNT=10;BYDAY=MO,FR. appendEnd will not add a second COUNT to
     * it.
     */
    fun recurrenceToRrule(recurrence: Recurrence?, localMs: TimeZone?, remoteMs: TimeZone?): String? {
        if (recurrence == null) {
            return null
        } else if (recurrence is Recurrence.DailyPattern) {
            val dailyPattern = recurrence as? Recurrence.DailyPattern
            val builder = StringBuilder("RRULE:FREQ=DAILY")
            if (dailyPattern?.interval != 1) {
                builder.append(";INTERVAL=${dailyPattern?.interval}")
            }
            if (dailyPattern?.numberOfOccurrences != null) {
                builder.append(";COUNT=${dailyPattern.numberOfOccurrences}")
            }
            appendEnd(dailyPattern, builder, localMs, remoteMs)
            return builder.toString()
        } else if (recurrence is Recurrence.WeeklyPattern) {
            val weeklyPattern = recurrence as? Recurrence.WeeklyPattern
            val builder = StringBuilder("RRULE:FREQ=WEEKLY")
            if (weeklyPattern?.interval != 1) {
                builder.append(";INTERVAL=${weeklyPattern?.interval}")
            }
            if (weeklyPattern?.numberOfOccurrences != null) {
                builder.append(";COUNT=${weeklyPattern.numberOfOccurrences}")
            }
            if (weeklyPattern?.daysOfTheWeek?.count ?: 0 > 0) {
                builder.append(";BYDAY=" + weeklyPattern?.daysOfTheWeek?.joinToString(separator = ",", transform = { dayOfWeekCode(it) }))
            }
            appendEnd(weeklyPattern, builder, localMs, remoteMs)
            return builder.toString()
        } else if (recurrence is Recurrence.MonthlyPattern) {
            val monthlyPattern = recurrence as? Recurrence.MonthlyPattern
            val builder = StringBuilder("RRULE:FREQ=MONTHLY")
            if (monthlyPattern?.interval != 1) {
                builder.append(";INTERVAL=${monthlyPattern?.interval}")
            }
            if (monthlyPattern?.numberOfOccurrences != null) {
                builder.append(";COUNT=${monthlyPattern.numberOfOccurrences}")
            }
            appendEnd(monthlyPattern, builder, localMs, remoteMs)
            return builder.toString()
        } else if (recurrence is Recurrence.RelativeMonthlyPattern) {
            val relativeMonthlyPattern = recurrence as? Recurrence.RelativeMonthlyPattern
            val builder = StringBuilder("RRULE:FREQ=MONTHLY")
            if (relativeMonthlyPattern?.interval != 1) {
                builder.append(";INTERVAL=${relativeMonthlyPattern?.interval}")
            }
            if (relativeMonthlyPattern?.numberOfOccurrences != null) {
                builder.append(";COUNT=${relativeMonthlyPattern.numberOfOccurrences}")
            }
            // Last becomes -1, which RRULE counts from the end of the month. Every other index
            // uses its ordinal plus one, so the first constant becomes 1.
            val position = if (relativeMonthlyPattern?.dayOfTheWeekIndex == DayOfTheWeekIndex.Last) -1 else (relativeMonthlyPattern?.dayOfTheWeekIndex?.ordinal?.plus(1))
            // BYDAY can expand to several codes for Day, Weekday or WeekendDay, and BYSETPOS then
            // picks among all of them. For example, BYSETPOS=-1;BYDAY=MO,TU,WE,TH,FR means the
            // last weekday of the month.
            builder.append(";BYSETPOS=${position};BYDAY=${dayOfWeekCode(relativeMonthlyPattern?.dayOfTheWeek)}")
            appendEnd(relativeMonthlyPattern, builder, localMs, remoteMs)
            return builder.toString()
        } else if (recurrence is Recurrence.YearlyPattern) {
            val yearlyPattern = recurrence as? Recurrence.YearlyPattern
            val builder = StringBuilder("RRULE:FREQ=YEARLY")
            if (yearlyPattern?.numberOfOccurrences != null) {
                builder.append(";COUNT=${yearlyPattern.numberOfOccurrences}")
            }
            appendEnd(yearlyPattern, builder, localMs, remoteMs)
            return builder.toString()
        } else if (recurrence is Recurrence.RelativeYearlyPattern) {
            val relativeYearlyPattern = recurrence as? Recurrence.RelativeYearlyPattern
            val builder = StringBuilder("RRULE:FREQ=YEARLY")
            val days = if (relativeYearlyPattern?.dayOfTheWeekIndex == DayOfTheWeekIndex.Last) -1 else (relativeYearlyPattern?.dayOfTheWeekIndex?.ordinal?.plus(1))
            // The ordinal plus one gives RRULE's 1-based month number, so the first month constant
            // becomes BYMONTH=1.
            builder.append(";BYMONTH=${relativeYearlyPattern?.month?.ordinal?.plus(1)}")
            builder.append(";BYSETPOS=${days};BYDAY=${dayOfWeekCode(relativeYearlyPattern?.dayOfTheWeek)}")
            appendEnd(relativeYearlyPattern, builder, localMs, remoteMs)
            return builder.toString()
        }
        return null
    }


    /**
     * Adds the end condition for an EWS pattern and does nothing if the pattern has no end. An end
     * date is moved to the last second of that day: one day is added and one second removed, so
     * midnight becomes 23:59:59 on the same day. It is converted with DateUtils.convertTimeZone
     * only when localMs is set, then written as UTC. When localMs is null, the calendar uses the
     * JVM default zone. Without an end date, COUNT is added only if it is positive and the caller
     * has not already written one.
     */
    private fun appendEnd(pattern: Recurrence?, builder: StringBuilder, localMs: TimeZone?, remoteMs: TimeZone?) {

        if (pattern?.hasEnd() == true) {
            val endDate = pattern.endDate
            if (endDate != null) {
                val gc = GregorianCalendar()
                if (localMs != null) {
                    gc.timeZone = localMs
                }
                gc.time = endDate
                gc.add(GregorianCalendar.DAY_OF_MONTH, 1)
                gc.add(GregorianCalendar.SECOND, -1)
                var date = gc.time


                // The literal Z is only accurate because the next line sets the formatter's zone
                // to GMT.
                val format = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'")
                format.timeZone = TimeZone.getTimeZone("gmt")
                if (localMs != null) {
                    date = DateUtils.convertTimeZone(date, localMs, remoteMs)
                }
                builder.append(";UNTIL=${format.format(date)}")
            } else {
                val occurrences = pattern.numberOfOccurrences
                if (occurrences > 0 && !builder.contains(";COUNT=")) {
                    builder.append(";COUNT=${pattern.numberOfOccurrences}")
                }
            }
        }
    }


    /**
     * The formatter has no zone set, so the text is read in the JVM default zone. Malformed text
     * throws ParseException rather than returning null.
     */
    fun parseDateTime(str: String?): Date? {
        if (str == null) {
            return null
        }
        val sif = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
        return sif.parse(str)
    }

    /**
     * The formatter is set to GMT, so the trailing literal Z is read as UTC.
     */
    fun parseUtcDateTime(str: String?): Date? {
        if (str == null) {
            return null
        }
        val sif = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH)
        sif.timeZone = TimeZone.getTimeZone("gmt")
        return sif.parse(str)
    }

    /**
     * Tries the millisecond form first and, on ParseException, retries without milliseconds, so
     * timestamps with or without .SSS are accepted. If the second attempt also fails, its
     * ParseException reaches the caller.
     */
    fun parseDateTimeWithMillis(str: String?): Date? {
        if (str == null) {
            return null
        }
        return try {
            val sif = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH)
            sif.timeZone = TimeZone.getTimeZone("gmt")
            sif.parse(str)
        } catch (ex: ParseException) {
            parseUtcDateTime(str)
        }
    }

    /**
     * Joda parses ISO text such as yyyy-MM-dd. Bad input throws instead of returning null.
     */
    fun parseLocalDate(str: String?): LocalDate? {
        if (str == null) {
            return null
        }
        return LocalDate.parse(str)
    }


    /**
     * Graph counterpart of appendEnd, driven by the range's type string. For type endDate, the
     * date-only end is taken as midnight in localMs, or in remoteMs when localMs is null. It is
     * then moved to 23:59:59 of that day and written as a UTC UNTIL. For any other type, COUNT is
     * added only when it is positive and not already in the builder.
     */
    fun appendRangeEnd(pattern: GraphPatternedRecurrence, builder: StringBuilder, localMs: TimeZone?, remoteMs: TimeZone?) {
        if (pattern.range?.type == "endDate") {
            val endDate = pattern.range?.endDate
            if (endDate != null) {
                val localDate = parseLocalDate(endDate)
                val date = localDate?.toLocalDateTime(LocalTime(0, 0))?.toDate(localMs ?: remoteMs)

                val gc = GregorianCalendar()
                if (localMs != null) {
                    gc.timeZone = localMs
                }
                gc.time = date
                gc.add(GregorianCalendar.DAY_OF_MONTH, 1)
                gc.add(GregorianCalendar.SECOND, -1)
                var gdate = gc.time


                val format = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.ENGLISH)
                format.timeZone = TimeZone.getTimeZone("gmt")
                if (localMs != null) {
                    gdate = DateUtils.convertTimeZone(gdate, localMs, remoteMs)
                }
                builder.append(";UNTIL=${format.format(gdate)}")
            } else {
                val occurrences = pattern.range?.numberOfOccurrences ?: 0
                if (occurrences > 0) {
                    builder.append(";COUNT=${pattern.range?.numberOfOccurrences}")
                }
            }
        } else {
            val occurrences = pattern.range?.numberOfOccurrences ?: 0
            if (occurrences > 0 && !builder.contains(";COUNT=")) {
                builder.append(";COUNT=${pattern.range?.numberOfOccurrences}")
            }
        }
    }

    /**
     * Maps an EWS day to BYDAY text. The grouped values expand to comma-separated lists that fit
     * straight into a BYDAY clause. Null or any other value gives an empty string.
     */
    fun dayOfWeekCode(dayOfTheWeek: DayOfTheWeek?) = when (dayOfTheWeek) {
        DayOfTheWeek.Monday -> "MO"
        DayOfTheWeek.Tuesday -> "TU"
        DayOfTheWeek.Wednesday -> "WE"
        DayOfTheWeek.Thursday -> "TH"
        DayOfTheWeek.Friday -> "FR"
        DayOfTheWeek.Saturday -> "SA"
        DayOfTheWeek.Sunday -> "SU"
        DayOfTheWeek.Day -> "MO,TU,WE,TH,FR,SA,SU"
        DayOfTheWeek.Weekday -> "MO,TU,WE,TH,FR"
        DayOfTheWeek.WeekendDay -> "SA,SU"
        else -> ""
    }

    /**
     * Indexed by Joda's dayOfWeek, which runs from 1 for Monday to 7 for Sunday, so index 7 yields
     * sunday and index 0 is never reached by those lookups. The names are lowercase so they can be
     * compared with Graph daysOfWeek entries in nextOccurrence.
     */
    private val dayNames = arrayOf(
        "sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"
    )

    /**
     * Matches exact, case-sensitive lowercase Graph day names. Anything else, including null or
     * capitalized names, gives an empty string.
     */
    fun weekdayToRRule(name: String?): String = when (name) {
        "monday" -> "MO"
        "tuesday" -> "TU"
        "wednesday" -> "WE"
        "thursday" -> "TH"
        "friday" -> "FR"
        "saturday" -> "SA"
        "sunday" -> "SU"
        else -> ""
    }


    /**
     * Reports through listener whether the folderType folder of the given mailbox can be bound
     * with the service. The listener is called on the calling thread. A blank address returns
     * immediately and never calls listener. A successful bind reports FOUND. A
     * ServiceResponseException is sorted by error code into NOT_FOUND, INVALID_EMAIL_FORMAT or,
     * after printing the stack trace, ERROR. Exceptions of other types reach the caller.
     */
    fun checkSharedMailbox(service: ExchangeService, email: String, listener: (CheckSharedMailboxResult) -> Unit, folderType: WellKnownFolderName) {

        try {
            if (StringUtils.isBlank(email.trim())) {
                return
            }
            Folder.bind(service, FolderId(folderType, Mailbox.getMailboxFromString(email.trim())))

            listener(CheckSharedMailboxResult(CheckSharedMailboxResultType.FOUND))
        } catch (ex: ServiceResponseException) {
            if (ex.errorCode == ServiceError.ErrorNonExistentMailbox) {
                listener(CheckSharedMailboxResult(CheckSharedMailboxResultType.NOT_FOUND))
            } else if (ex.errorCode == ServiceError.ErrorInvalidSmtpAddress) {
                listener(CheckSharedMailboxResult(CheckSharedMailboxResultType.INVALID_EMAIL_FORMAT))
            } else {
                ex.printStackTrace()
                listener(CheckSharedMailboxResult(CheckSharedMailboxResultType.ERROR))
            }
        }
    }

    /**
     * Returns the date of the occurrence that follows currentDate.
     */
    fun nextOccurrence(recurrence: GraphPatternedRecurrence, currentDate: LocalDate): LocalDate {
        // Throws NullPointerException when the recurrence has no pattern, since every branch below
        // reads it.
        val pattern = recurrence.pattern!!
        when (pattern.type) {

            "weekly" -> {
                // The search starts the day after currentDate, so currentDate itself is never
                // returned.
                var date = currentDate.plusDays(1)

                // Day names become Joda numbers from 1 (Monday) to 7 (Sunday), sorted so the
                // earliest comes first. An unknown name throws, and a missing list falls back to
                // currentDate's own weekday.
                val daysOfWeek = pattern.daysOfWeek?.map {
                    when (it.lowercase()) {
                        "monday" -> 1
                        "tuesday" -> 2
                        "wednesday" -> 3
                        "thursday" -> 4
                        "friday" -> 5
                        "saturday" -> 6
                        "sunday" -> 7
                        else -> throw kotlin.IllegalArgumentException("Unknown day of week: $it")
                    }
                }?.sorted() ?: listOf(currentDate.dayOfWeek)

                // Defaults to Monday when the value is absent or unrecognized.
                val firstDayOfWeek = when (pattern.firstDayOfWeek?.lowercase()) {
                    "monday" -> 1
                    "tuesday" -> 2
                    "wednesday" -> 3
                    "thursday" -> 4
                    "friday" -> 5
                    "saturday" -> 6
                    "sunday" -> 7
                    else -> 1
                }

                // withDayOfWeek stays within currentDate's Monday-to-Sunday week, so with a Sunday
                // start it can land after currentDate. Stepping back one week makes week the start
                // of the pattern week that contains currentDate.
                var week = currentDate.withDayOfWeek(firstDayOfWeek)
                if (week.isAfter(currentDate)) {
                    week = week.minusWeeks(1)
                }

                // Checks each remaining day of the current pattern week and returns the first
                // listed one. Once date reaches the next week start, it jumps ahead by interval
                // weeks. Example: current day Friday, days Monday and Friday, first day Sunday,
                // interval 2. Saturday misses, and Sunday ends the week, so week moves two weeks
                // to a Sunday. No listed day is at or after 7, so Monday is chosen, and
                // withDayOfWeek lands on the Monday before that Sunday. Adding a week gives the
                // Monday after it, which the next pass returns.
                while (true) {
                    val day = date.dayOfWeek

                    if (!date.isBefore(week.plusWeeks(1))) {
                        // Throws when a weekly pattern has no interval, whereas the other branches
                        // default to 1.
                        week = week.plusWeeks(pattern.interval!!)
                        date = week.withDayOfWeek(daysOfWeek.firstOrNull { it >= firstDayOfWeek } ?: daysOfWeek.first())
                        // withDayOfWeek can land before a week that does not start on Monday, so
                        // the chosen day is pushed into the week that begins at week.
                        if (date.isBefore(week)) {
                            date = date.withFieldAdded(DurationFieldType.weeks(), 1)
                        }
                    } else if (daysOfWeek.contains(day)) {
                        return date
                    } else {
                        date = date.plusDays(1)
                    }
                }
            }

            "daily" -> {
                // Advances exactly interval days from currentDate, defaulting to 1.
                return currentDate.withFieldAdded(DurationFieldType.days(), pattern.interval ?: 1)
            }

            "relativeYearly" -> {
                // Starts from the first of currentDate's month and adds interval years once. It
                // then moves forward one day at a time until the weekday is in daysOfWeek (any
                // weekday if the list is null) and matchesPositionInMonth accepts the day. The
                // month comes from currentDate.
                var date = currentDate.withDayOfMonth(1)
                var fieldType = DurationFieldType.years()
                var steps = pattern.interval ?: 1

                while (true) {
                    date = date.withFieldAdded(fieldType, steps)
                    if ((pattern.daysOfWeek == null || pattern.daysOfWeek!!.contains(dayNames[date.dayOfWeek])) && matchesPositionInMonth(date, pattern.index)) {
                        return date
                    }
                    fieldType = DurationFieldType.days()
                    steps = 1
                }
            }

            "absoluteYearly" -> {
                // Joda clamps to the end of a shorter month, so a 29 February start moves to 28
                // February in a non-leap year.
                return currentDate.withFieldAdded(DurationFieldType.years(), pattern.interval ?: 1)
            }

            "absoluteMonthly" -> {
                // Joda clamps to a shorter month, so adding one month to the 31st gives the last
                // day of the next month. Later calls then start from that clamped day.
                return currentDate.withFieldAdded(DurationFieldType.months(), pattern.interval ?: 1)
            }

            "relativeMonthly" -> {
                // Same search as relativeYearly, but the first step is in months. Example:
                // currentDate on the 10th, interval 1, days monday, index first. The search jumps
                // to the 1st of next month, then steps a day at a time until it reaches a Monday
                // on days 1 to 7.
                var date = currentDate.withDayOfMonth(1)
                var fieldType = DurationFieldType.months()
                var steps = pattern.interval ?: 1

                while (true) {
                    date = date.withFieldAdded(fieldType, steps)
                    if ((pattern.daysOfWeek == null || pattern.daysOfWeek!!.contains(dayNames[date.dayOfWeek])) && matchesPositionInMonth(date, pattern.index)) {
                        return date
                    }
                    fieldType = DurationFieldType.days()
                    steps = 1
                }
            }

            else -> {
                // Unrecognized pattern types fall back to daily stepping.
                return currentDate.withFieldAdded(DurationFieldType.days(), pattern.interval ?: 1)
            }

        }
    }

    /**
     * Positions are fixed seven-day bands of the month, and last means the final seven days, so in
     * a 30-day month it accepts days 24 to 30. A null index accepts any day, and an unknown index
     * accepts none.
     */
    private fun matchesPositionInMonth(date: LocalDate, index: String?): Boolean {
        if (index == null) {
            return true
        }
        return when (index) {
            "first" -> date.dayOfMonth <= 7
            "second" -> date.dayOfMonth in 8..14
            "third" -> date.dayOfMonth in 15..21
            "fourth" -> date.dayOfMonth in 22..28
            "last" -> date.dayOfMonth > date.dayOfMonth().maximumValue - 7
            else -> false
        }
    }

    /**
     * Outcomes passed to checkSharedMailbox's listener. ERROR covers every service error code
     * other than the two mapped ones.
     */
    enum class CheckSharedMailboxResultType {
        FOUND,
        NOT_FOUND,
        INVALID_EMAIL_FORMAT,
        ERROR
    }

}
