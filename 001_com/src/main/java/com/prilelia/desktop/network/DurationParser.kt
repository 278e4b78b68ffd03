/*
 * Parses an iCalendar duration string once, in the constructor, into separate unit counts. parse()
 * then folds them into whole minutes, and applyTo() adds them unit by unit to a start date in a
 * Calendar the caller supplies.
 */
package com.prilelia.desktop.network

import java.util.Calendar
import java.util.Date

/**
 * Reads an iCalendar duration (RFC 5545, e.g. P1DT2H, PT15M, P2W).
 */
class DurationParser(value: String) {

    private var weeks = 0
    private var days = 0
    private var hours = 0
    private var minutes = 0
    private var seconds = 0

    init {
        var i = 0
        while (i < value.length && (value[i] == '+' || value[i] == '-' || value[i] == 'P' || value[i] == 'T')) {
            i++
        }
        var number = 0
        // Digits build up in number until a unit letter stores it and resets it. Other letters,
        // such as a T in the middle, are skipped. For P1DT2H this gives days=1 and hours=2, so
        // parse() returns (1*24+2)*60 = 1560.
        while (i < value.length) {
            val c = value[i]
            when {
                c.isDigit() -> number = number * 10 + (c - '0')
                c == 'W' -> { weeks = number; number = 0 }
                c == 'D' -> { days = number; number = 0 }
                c == 'H' -> { hours = number; number = 0 }
                c == 'M' -> { minutes = number; number = 0 }
                c == 'S' -> { seconds = number; number = 0 }
            }
            i++
        }
    }

    /**
     * @return the duration in minutes
     */
    fun parse(): Int = ((weeks * 7 + days) * 24 + hours) * 60 + minutes + seconds / 60

    /**
     * @return the date the duration after [start], counted in [calendar] (days as calendar days)
     */
    fun applyTo(calendar: Calendar, start: Date): Date {
        calendar.time = start
        calendar.add(Calendar.DAY_OF_MONTH, weeks * 7 + days)
        calendar.add(Calendar.HOUR_OF_DAY, hours)
        calendar.add(Calendar.MINUTE, minutes)
        calendar.add(Calendar.SECOND, seconds)
        return calendar.time
    }
}
