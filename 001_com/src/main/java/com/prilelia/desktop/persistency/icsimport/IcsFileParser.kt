/*
 * Reads iCalendar text line by line and hands each finished VEVENT, with its alarms and attendees,
 * to the subclass through addEvent, and each VTODO's properties to addTodo. parse opens the source
 * via openReader, runs parseReader, calls onParsed and then closes the reader. A stack of open
 * BEGIN names decides which component the current line belongs to, and the per-component buffers
 * are reset on each BEGIN. An optional ParseListener is told after every event.
 */
package com.prilelia.desktop.persistency.icsimport

import com.prilelia.common.exchange.MultiValueMap
import com.prilelia.desktop.model.db.Attendee
import com.prilelia.desktop.model.db.BaseReminder.ReminderMethod
import com.prilelia.desktop.model.db.Reminder
import com.prilelia.desktop.network.DurationParser
import com.prilelia.desktop.persistency.LineContent
import org.apache.commons.lang.StringUtils
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.InputStreamReader

abstract class IcsFileParser(private val filename: String?) {
    @Throws(java.io.IOException::class)
    fun parse(listener: ParseListener?) {
        val reader = openReader()
        parseReader(reader, listener)
        onParsed()
        reader.close()
    }

    protected abstract fun onParsed()

    fun parseReader(reader: BufferedReader?, listener: ParseListener?) {
        var onevent = false
        var ontodo = false
        var onalarm = false

        val componentStack = ArrayList<String>()

        val lr = LineReader(reader, true)

        var m = MultiValueMap<String, LineContent>()
        var reminders = ArrayList<Reminder>()
        var attendees = ArrayList<Attendee>()
        var currentAlarm = Reminder()
        var alarmValues = HashMap<String, String?>()

        while (true) {
            val nextLogicalLine = lr.nextLogicalLine() ?: break
            val lc = LineContent(nextLogicalLine)


            if ("BEGIN" == lc.name) {
                componentStack.add(lc.value)
                // Flags are set before the content checks below, so a BEGIN:VEVENT line itself is
                // stored in m, and a BEGIN inside an event clears onevent until its END.
                onevent = "VEVENT" == lc.value
                ontodo = "VTODO" == lc.value
                onalarm = "VALARM" == lc.value

                // attendees is cleared in place rather than replaced, so the same list object goes
                // to addEvent for every event.
                if (onevent) {
                    // Neues m anlegen
                    attendees.clear()
                    m = MultiValueMap()
                    reminders = ArrayList()
                }
                if (ontodo) {
                    // Neues m anlegen
                    m = MultiValueMap()
                    reminders = ArrayList()
                }
                if (onalarm) {
                    currentAlarm = Reminder()
                    alarmValues.clear()
                }
            } else if ("END" == lc.name) {
                if ("VEVENT" == lc.value && onevent) {
                    addEvent(m, reminders, attendees)
                    listener?.onEvent()
                }
                if ("VTODO" == lc.value && ontodo) {
                    addTodo(m)
                }

                if ("VALARM" == lc.value && onalarm) {
                    onalarm = false
                    // The custom X-PRILELIA-SMS flag is checked at END, so it overrides any method
                    // the ACTION line set.
                    if ("true" == alarmValues["X-PRILELIA-SMS"]) {
                        currentAlarm.method = ReminderMethod.SMS
                    }
                    reminders.add(currentAlarm)
                }

                // Stack entfernen.
                componentStack.removeAt(componentStack.size - 1)
                onevent = componentStack.size > 0 && "VEVENT" == componentStack[componentStack.size - 1]
                ontodo = componentStack.size > 0 && "VTODO" == componentStack[componentStack.size - 1]
            }

            if (onevent) {
                if ("ATTACH" == lc.name) {

                    // Only quoted-printable attachments are kept; other ATTACH lines are dropped.
                    if (StringUtils.equals("QUOTED-PRINTABLE", lc.properties["ENCODING"])) {

                        // Kann mehrzeilig sein
                        val sb = StringBuilder()
                        var curline = lc.value
                        // A trailing = marks a soft break, so "ab=" followed by "cd" joins to
                        // "abcd".
                        while (curline.endsWith("=")) {
                            sb.append(StringUtils.substring(curline, 0, -1))

                            curline = lr.nextLogicalLine()
                        }
                        sb.append(curline)

                        lc.value = sb.toString()
                        m.add(lc.name, lc)
                    }

                } else if ("ATTENDEE" == lc.name) {
                    // Neuen Teilnehmer anlegen.
                    val a = Attendee()
                    a.value = lc.properties["CN"]
                    a.status = Attendee.StatusType.fromIcal(lc.properties["PARTSTAT"])
                    a.relation = Attendee.RelationType.fromIcal(lc.properties["ROLE"])
                    a.relationSubType = Attendee.RelationSubType.fromIcal(lc.properties["ROLE"])

                    a.email = StringUtils.substring(lc.value, 7)
                    attendees.add(a)
                } else {
                    m.add(lc.name, lc)
                }
            }

            if (ontodo) {
                m.add(lc.name, lc)
            }

            if (onalarm) {
                // Holds only the last value per property name within the current alarm.
                alarmValues[lc.name] = lc.value
                if ("TRIGGER" == lc.name) {
                    // Drops the sign character, so "-PT15M" and "+PT15M" both pass "PT15M" to
                    // DurationParser.
                    val dp = DurationParser(lc.value.substring(1))
                    currentAlarm.minutes = dp.parse()
                } else if ("ACTION" == lc.name) {
                    // Other ACTION values leave the method a fresh Reminder starts with.
                    if ("EMAIL" == lc.value) {
                        currentAlarm.method = ReminderMethod.EMAIL
                    } else if ("DISPLAY" == lc.value) {
                        currentAlarm.method = ReminderMethod.POPUP
                    }
                }
            }
        }
    }

    protected abstract fun addEvent(
        m: MultiValueMap<String, LineContent>?,
        reminders: List<Reminder>?,
        attendees: List<Attendee>?)

    /**
     * Default source is the constructor's filename read as UTF-8; subclasses may supply another
     * reader.
     */
    protected open fun openReader(): BufferedReader {
        return BufferedReader(InputStreamReader(FileInputStream(filename), "utf-8"))
    }

    protected open fun addTodo(m: MultiValueMap<String, LineContent>?) {
        // Hook
    }
}
