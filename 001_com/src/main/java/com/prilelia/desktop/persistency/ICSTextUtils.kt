/*
 * Writes and reads iCalendar text with CRLF line ends. writeTask and exportIcs write tasks as
 * VTODOs, exportToFile writes a calendar's events as VEVENTs, and both start the VCALENDAR through
 * writeCalendarStart and escape texts with escape. processIcs reads VTODOs back into new tasks,
 * builds one task between BEGIN and END, and marks it for upload. formatDate and formatDateTime
 * render dates in a given or the default time zone.
 */
package com.prilelia.desktop.persistency

import com.prilelia.android.ConvertTranslations
import com.prilelia.common.formatting.DateContext
import com.prilelia.desktop.model.TaskList
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.model.db.GTasksList
import com.prilelia.desktop.model.db.GTasksTask
import com.prilelia.desktop.persistency.icsimport.LineReader
import org.apache.commons.lang.StringUtils
import java.io.File
import java.io.IOException
import java.io.PrintWriter
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Formats dates and texts as the values of iCalendar (RFC 5545) lines; writes tasks as VTODOs and reads them back.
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
        // A null zone id means the JVM default time zone.
        format.timeZone = if (timeZoneId != null) TimeZone.getTimeZone(timeZoneId) else TimeZone.getDefault()
        // A new SimpleDateFormat is built on each call because that class is not thread-safe.
        return format.format(date)
    }

    /**
     * @return the text escaped for an iCalendar value (backslash, semicolon, comma), line breaks too if [escapeNewlines]
     */
    @JvmStatic
    fun escape(text: String, escapeNewlines: Boolean): String {
        // The backslash is doubled first, so the backslashes added for semicolons and commas are
        // not doubled again; "a,b\c" becomes "a\,b\\c".
        val escaped = text.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,")
        // Only "\n" is escaped, so a carriage return before it stays in the text.
        return if (escapeNewlines) escaped.replace("\n", "\\n") else escaped
    }

    /**
     * Writes the task as a VTODO; unless [insideCalendar], wrapped in a VCALENDAR of its own.
     */
    @JvmStatic
    fun writeTask(writer: PrintWriter, dateContext: DateContext, task: GTasksTask, insideCalendar: Boolean) {
        // A standalone task gets its own header without a calendar name; exportIcs passes true and
        // writes one header for all tasks.
        if (!insideCalendar) {
            writeCalendarStart(writer, null)
        }
        writer.print("BEGIN:VTODO\r\n")
        // Tasks without a server identifier use their local key as UID.
        writer.print("UID:" + (task.getIdentifier() ?: task.getIntentPk()) + "\r\n")
        writer.print("SUMMARY:" + escape(StringUtils.defaultString(task.getName()), true) + "\r\n")
        if (!StringUtils.isBlank(task.getNote())) {
            writer.print("DESCRIPTION:" + escape(task.getNote()!!, true) + "\r\n")
        }
        val dueDate = task.getDueDate()
        if (dueDate != null) {
            // A due time is written in UTC with a trailing Z, computed in the context's zone; a
            // due day alone is written as its stored text with VALUE=DATE.
            if (task.isHasDueTime()) {
                val utc = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US)
                utc.timeZone = TimeZone.getTimeZone("GMT")
                writer.print("DUE:" + utc.format(task.getDueDateAndTimeAsDate(dateContext.timeZone)) + "\r\n")
            } else {
                writer.print("DUE;VALUE=DATE:" + dueDate + "\r\n")
            }
        }
        // Priority 0 is left out, so it reads back as 0.
        if (task.getPriority() > 0) {
            writer.print("PRIORITY:" + task.getPriority() + "\r\n")
        }
        // Only two states are written, and processIcs reads back only COMPLETED as done.
        writer.print("STATUS:" + (if (task.isCompleted()) "COMPLETED" else "NEEDS-ACTION") + "\r\n")
        writer.print("END:VTODO\r\n")
        if (!insideCalendar) {
            writer.print("END:VCALENDAR\r\n")
        }
    }

    /**
     * Writes the tasks of the list that are not deleted to the file, as one VCALENDAR.
     */
    @JvmStatic
    fun exportIcs(file: File, taskList: TaskList, dateContext: DateContext) {
        PrintWriter(file, "utf-8").use { writer ->
            writeCalendarStart(writer, taskList.getName())
            // The loop runs over a copy of the task list.
            for (task in ArrayList(taskList.get_tasks())) {
                if (!task.isDeleted()) {
                    writeTask(writer, dateContext, task, true)
                }
            }
            writer.print("END:VCALENDAR\r\n")
        }
    }

    /**
     * Adds the VTODOs of the file to the list as new tasks, to be uploaded with the next sync.
     */
    @JvmStatic
    fun processIcs(file: File, taskList: GTasksList, dateContext: DateContext) {
        val reader = LineReader(file.bufferedReader(StandardCharsets.UTF_8), true)
        var task: GTasksTask? = null
        while (true) {
            // nextLogicalLine returns null at the end of the file, which ends the loop.
            val line = reader.nextLogicalLine() ?: break
            val lc = LineContent(line)
            // Lines before a BEGIN:VTODO, or after its END, are ignored because task is null
            // there.
            if (lc.name == "BEGIN" && lc.value == "VTODO") {
                task = GTasksTask()
            } else if (lc.name == "END" && lc.value == "VTODO" && task != null) {
                // Each imported task is marked for upload, added and saved as soon as its
                // END:VTODO is read.
                task.setNeedsUpload(true)
                taskList.addTask(task)
                Database.getInstance().save(task)
                task = null
            } else if (task != null) {
                when (lc.name) {
                    "SUMMARY" -> {
                        // The summary sets both the name and the title.
                        task.setName(lc.value)
                        task.setTitle(lc.value)
                    }
                    "DESCRIPTION" -> task.setNote(lc.value)
                    "STATUS" -> task.setCompleted(lc.value == "COMPLETED")
                    "PRIORITY" -> task.setPriority(StringUtils.trimToEmpty(lc.value).toIntOrNull() ?: 0)
                    "DUE" -> {
                        val value = StringUtils.trimToEmpty(lc.value)
                        // An eight-character value, the yyyyMMdd form of a DATE, is kept as the
                        // due-day text; longer values are parsed as date-times.
                        if (value.length == 8) {
                            task.setDueDate(value)
                        } else {
                            val format = SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US)
                            // A trailing Z means UTC; otherwise the TZID parameter is used if
                            // present, else the context's zone.
                            format.timeZone = if (value.endsWith("Z")) TimeZone.getTimeZone("GMT")
                                    else TimeZone.getTimeZone(lc.properties?.get("TZID") ?: dateContext.timeZone.id)
                            // The Z is removed because the pattern has no zone letter.
                            task.setDueDateFromDate(format.parse(value.removeSuffix("Z")), true, dateContext, true)
                        }
                    }
                }
            }
        }
        // Runs once after all tasks are added, so the links between tasks cover the imported ones.
        taskList.fixPrevTaskConnections(true, true)
    }

    private fun writeCalendarStart(writer: PrintWriter, name: String?) {
        writer.print("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//PrileLia//Desktop//EN\r\n")
        if (name != null) {
            writer.print("X-WR-CALNAME:" + escape(name, true) + "\r\n")
        }
    }

    /**
     * Writes the events of the calendar that are not deleted to the file, as one VCALENDAR
     * (all-day dates in the program's time zone, times in UTC, the recurrence lines as stored).
     */
    @JvmStatic
    @Throws(IOException::class)
    fun exportToFile(file: File, calendar: Calendar, calendarData: CalendarDataManager, translations: ConvertTranslations) {
        // All-day events without a stored day text fall back to their times formatted in this
        // zone.
        val timeZoneId = calendarData.getTimeZone().id
        val utc = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US)
        utc.timeZone = TimeZone.getTimeZone("GMT")
        PrintWriter(file, "utf-8").use { writer ->
            writeCalendarStart(writer, calendar.getDisplayTitle())
            // Only events whose fkOrigEvent is 0 are exported.
            for (event in Database.getInstance().selectWhere(Event::class.java, "fkCalendar=? AND fkOrigEvent=0", listOf(calendar.getPk()))) {
                if (event.isDeleted()) {
                    continue
                }
                writer.print("BEGIN:VEVENT\r\n")
                // The UID falls back from the iCalendar UID to the server identifier, then to the
                // local key.
                writer.print("UID:" + (event.getiCalUID() ?: event.getIdentifier() ?: event.getPk()) + "\r\n")
                // DTSTAMP is the time of the export.
                writer.print("DTSTAMP:" + utc.format(Date()) + "\r\n")
                if (event.isAllday()) {
                    // A stored day text such as "yyyy-MM-dd" loses its dashes to become
                    // "yyyyMMdd".
                    writer.print("DTSTART;VALUE=DATE:" + (event.getAllDayStartTime()?.replace("-", "") ?: formatDate(event.getStartTime(), timeZoneId)) + "\r\n")
                    writer.print("DTEND;VALUE=DATE:" + (event.getAllDayEndTime()?.replace("-", "") ?: formatDate(event.getEndTime(), timeZoneId)) + "\r\n")
                } else {
                    writer.print("DTSTART:" + utc.format(event.getStartTime()) + "\r\n")
                    writer.print("DTEND:" + utc.format(event.getEndTime()) + "\r\n")
                }
                writer.print("SUMMARY:" + escape(StringUtils.defaultString(event.getTitle()), true) + "\r\n")
                if (!StringUtils.isEmpty(event.getLocation())) {
                    writer.print("LOCATION:" + escape(event.getLocation(), true) + "\r\n")
                }
                if (!StringUtils.isEmpty(event.getComment())) {
                    writer.print("DESCRIPTION:" + escape(event.getComment(), true) + "\r\n")
                }
                // Recurrence text is split on LF or CRLF, and only RRULE, EXDATE and RDATE lines
                // are copied, unchanged.
                for (line in StringUtils.defaultString(event.getRecurrence()).split(Regex("\r?\n"))) {
                    if (line.startsWith("RRULE") || line.startsWith("EXDATE") || line.startsWith("RDATE")) {
                        writer.print(line + "\r\n")
                    }
                }
                writer.print("END:VEVENT\r\n")
            }
            writer.print("END:VCALENDAR\r\n")
        }
    }
}
