/*
 * Parses iCalendar text into VCalendar objects, each built from its VEVENT blocks and its
 * remaining lines, and can write them back out. Parsing reads logical lines, tracks the open
 * VCALENDAR and VEVENT blocks on a stack, and sends each line to the innermost one. toIcsString
 * serializes every calendar and escapes the result line by line.
 */
package com.prilelia.desktop.foundation

import com.prilelia.desktop.persistency.ICSTextUtils
import com.prilelia.desktop.persistency.LineContent
import com.prilelia.desktop.persistency.icsimport.LineReader
import java.io.BufferedReader
import java.io.StringReader
import java.util.LinkedList
import java.util.StringTokenizer

class ICSParts(icsString: String) {

    @JvmField
    val calendars: List<VCalendar>

    /**
     * Stack of open blocks; it is pushed on BEGIN and popped on END of VCALENDAR or VEVENT only.
     */
    private val modes = LinkedList<Mode>()

    init {
        val calendarList = ArrayList<VCalendar>()
        var event: MutableList<VEvent> = ArrayList()
        var calendar: MutableList<LineContent> = ArrayList()
        var eventLines: MutableList<LineContent> = ArrayList()
        val lr = LineReader(BufferedReader(StringReader(icsString)), true)
        while (true) {
            val line = lr.nextLogicalLine() ?: break
            val lc = LineContent(line)
            if (lc.name == "BEGIN") {
                when (lc.value) {
                    "VCALENDAR" -> {
                        modes.add(Mode.IN_VCALENDAR)
                    }
                    "VEVENT" -> {
                        modes.add(Mode.IN_VEVENT)
                    }
                    else -> when (modes.lastOrNull()) {
                        Mode.IN_VCALENDAR -> calendar.add(lc)
                        Mode.IN_VEVENT -> eventLines.add(lc)
                        else -> {
                        }
                    }
                }
                continue
            }
            if (lc.name == "END") {
                when (lc.value) {
                    "VCALENDAR" -> {
                        // A VEVENT that closed before any VCALENDAR opened still sits in event and
                        // is attached here. A VCALENDAR that never ends is not added to the
                        // result.
                        calendarList.add(VCalendar(event, calendar))
                        event = ArrayList()
                        calendar = ArrayList()
                        // An END with no open block makes removeLast throw NoSuchElementException.
                        modes.removeLast()
                    }
                    "VEVENT" -> {
                        event.add(VEvent(eventLines))
                        eventLines = ArrayList()
                        modes.removeLast()
                    }
                    else -> when (modes.lastOrNull()) {
                        Mode.IN_VCALENDAR -> calendar.add(lc)
                        Mode.IN_VEVENT -> eventLines.add(lc)
                        else -> {
                        }
                    }
                }
                continue
            }
            when (modes.lastOrNull()) {
                Mode.IN_VCALENDAR -> calendar.add(lc)
                Mode.IN_VEVENT -> eventLines.add(lc)
                else -> {
                }
            }
        }

        this.calendars = calendarList
    }

    fun toIcsString(): String {
        return escapeLines(calendars.map { it.serialize() }.joinToString("\n"))
    }

    companion object {

        /**
         * Matches each tag against a line's whole serialized form, not just its name, and returns
         * a new list.
         */
        @JvmStatic
        fun excludeTags(list: List<LineContent>, vararg tags: String): List<LineContent> =
                list.asSequence().filter { !tags.contains(it.serialize()) }.toMutableList()

        /**
         * Flat list of every logical line, BEGIN and END included, with no grouping.
         */
        @JvmStatic
        fun parseLines(icsString: String): List<LineContent> {
            val element = ArrayList<LineContent>()
            val lr = LineReader(BufferedReader(StringReader(icsString)), true)
            while (true) {
                val line = lr.nextLogicalLine() ?: break
                val lc = LineContent(line)
                element.add(lc)
            }
            return element
        }

        /**
         * Escapes all lines.
         */
        private fun escapeLines(s: String): String {
            // StringTokenizer skips empty tokens, so blank lines vanish. Every kept line gets a
            // trailing newline, and input with no lines gives an empty result.
            val tokenizer = StringTokenizer(s, "\n")
            val result = StringBuilder()
            while (tokenizer.hasMoreTokens()) {
                val line = tokenizer.nextToken()
                result.append(ICSTextUtils.escape(line, true)).append("\n")
            }
            return result.toString()
        }
    }

    private enum class Mode {
        IN_VCALENDAR, IN_VEVENT
    }

}
