/*
 * Moves the app's settings to and from a plain text form with one key=value per line. Export
 * gathers the stored properties and drops the device-local ones. It then adds this machine's OS
 * version, a JSON description of each writable calendar's appearance and the default reminders.
 * Import runs PropertyCleaner in a transaction over all stored properties and the local-only
 * names, then reads the lines. The two special keys go to their own parsers, and the other keys
 * are stored unless they are local-only. Preferences are then reloaded and the UI redrawn. Both
 * directions share localOnlyPropertyNames, so device-specific values are never exported and never
 * overwritten by incoming lines.
 */
package com.prilelia.desktop.foundation

import com.prilelia.desktop.model.Downloadconfig
import com.prilelia.desktop.model.db.BaseReminder
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.DbProperty
import com.prilelia.desktop.model.db.Reminder
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.PropertyUtils
import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.IOException
import java.io.Reader
import java.io.Writer
import java.util.ResourceBundle
import javafx.scene.control.Alert
import org.apache.commons.lang.StringUtils
import org.codehaus.jackson.JsonNode
import org.codehaus.jackson.map.ObjectMapper
import org.codehaus.jackson.node.ArrayNode
import org.codehaus.jackson.node.ObjectNode
import unnamed.PrileLiaHelper

class SettingsTransfer(val email: String) {

    companion object {
        /**
         * Imports the settings from a properties file directly.
         */
        fun importSettings(
            reader: Reader,
            calendarDataManager: CalendarDataManager,
            bundle: ResourceBundle,
        ) {
            try {
                // Computed once and used both for the transactional cleanup and for skipping
                // incoming keys below.
                val localOnlyPropertyNames = localOnlyPropertyNames()
                val properties =
                    Database.getInstance().selectWhere(DbProperty::class.java, "1=1", null)
                Database.getInstance().runInTransaction(PropertyCleaner(properties, localOnlyPropertyNames))

                PropertyUtils.clearCache()

                val bufferedReader = BufferedReader(reader)
                try {
                    bufferedReader.lineSequence().forEach { line ->
                        val posEqual = line.indexOf("=")
                        if (posEqual > 0) {
                            val key = line.substring(0, posEqual)
                            val value = line.substring(posEqual + 1)

                            // defaultReminders is parsed into reminder rows. Because the next test
                            // is a separate if rather than an else-if, it also reaches the final
                            // branch and is stored as an ordinary property.
                            if (StringUtils.equals(key, "defaultReminders")) {
                                importDefaultReminders(value)
                            }
                            // The calendar JSON is applied to matching calendars and is never
                            // stored as a property itself.
                            if (StringUtils.equals(key, "calendarsettingsjson")) {
                                importCalendarSettings(value, calendarDataManager)
                            } else if (!localOnlyPropertyNames.contains(key)) {
                                PropertyUtils.setProperty(key, value)
                            }
                        }
                    }
                } catch (e: IOException) {
                    e.printStackTrace()

                    // The error is reported, but the method still closes the reader and reloads
                    // preferences with whatever lines were applied before the failure.
                    Alert(Alert.AlertType.ERROR).apply {
                        title = bundle.getString("error")
                        contentText = bundle.getString("importsettingsfailed")
                        show()
                    }
                }
                bufferedReader.close()

                // Reloading and redrawing come last, so they see every property and calendar
                // change made above.
                PrileLiaHelper.loadPreferences()
                PropertyUtils.redrawAllRegistered()
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()

                // Reached when an IOException escapes the inner block, for example from closing
                // the reader; the reload and redraw are then skipped.
                Alert(Alert.AlertType.ERROR).apply {
                    title = bundle.getString("error")
                    contentText = bundle.getString("importsettingsfailed")
                    show()
                }
            }
        }

        private fun importCalendarSettings(value: String, calendarDataManager: CalendarDataManager) {
            try {
                val mapper = ObjectMapper()
                val rootNode = mapper.readTree(value)

                // Each entry in the "calendars" array is matched against the current writable
                // calendars. Entries with no match are ignored, and no calendar is ever created.
                for (calendarNumber in 0 until rootNode["calendars"].size()) {
                    val calendarNode = rootNode["calendars"][calendarNumber]

                    val name = if (calendarNode.has("name")) calendarNode["name"].textValue else ""
                    val idUrl = if (calendarNode.has("idurl")) calendarNode["idurl"].textValue else ""

                    // Try first by IDURL, then fall back to name
                    var calendarHasBeenImported = false
                    for (calendar in calendarDataManager.getWritableCalendars()) {
                        // Blank idurls never match, so calendars without one fall through to the
                        // name lookup.
                        if (!StringUtils.isBlank(calendar.idurl) && StringUtils.equals(
                                calendar.idurl,
                                idUrl
                            )) {
                            applyCalendarSettings(calendarNode, calendar)
                            calendarHasBeenImported = true
                            break
                        }
                    }
                    // Now search by name
                    if (!calendarHasBeenImported) {
                        // Name matching also requires a non-blank calendar name, so an entry
                        // missing both keys (read as "") matches nothing.
                        val calendar =
                            calendarDataManager.getWritableCalendars().firstOrNull { calendar ->
                                !StringUtils.isBlank(calendar.name) && StringUtils.equals(calendar.name, name)
                            }
                        if (calendar != null) {
                            applyCalendarSettings(calendarNode, calendar)
                        }
                    }
                }

                // Each matched calendar was already saved in applyCalendarSettings; refresh runs
                // once after all entries.
                calendarDataManager.refresh()
            } catch (e: IOException) {
                e.printStackTrace()
                e.printStackTrace()
            }
        }

        private fun applyCalendarSettings(calendarNode: JsonNode, calendar: Calendar) {
            val color = calendarNode["color"].intValue
            // color is unpacked as 0xRRGGBB: 0x336699 gives R 0x33 (51), G 0x66 (102) and B 0x99
            // (153).
            calendar.colorR = color shr 16 and 255
            calendar.colorG = color shr 8 and 255
            calendar.colorB = color and 255
            if (calendarNode.has("iconurl")) {
                calendar.iconurl = calendarNode["iconurl"].textValue
            }
            if (calendarNode.has("calbarname")) {
                calendar.calbarName = calendarNode["calbarname"].textValue
            }
            if (calendarNode.has("downloadConfig")) {
                // downloadConfig travels as the enum ordinal, so the order of Downloadconfig
                // constants must stay the same between export and import. An ordinal out of range
                // throws.
                calendar.downloadconfig =
                    Downloadconfig.values()[calendarNode["downloadConfig"].intValue]
            }
            if (calendarNode.has("vibrationpattern")) {
                calendar.vibrationpattern = calendarNode["vibrationpattern"].textValue
            }
            Database.getInstance().save(calendar)
        }

        private fun importDefaultReminders(value: String) {
            // All reminders with fkEvent 0 are deleted first, so the imported list replaces them
            // rather than adding to them, and an empty value leaves none.
            Database.getInstance().deleteWhere("fkEvent=0", Reminder::class.java, null)
            val reminderValues = value.split(";")
            reminderValues.forEach {
                val reminderString = it.split(",")
                // Entries must have the form "minutes,method". The empty piece after a trailing
                // ';' splits into one part and is skipped. A non-numeric minute or an unknown
                // method name throws out of importSettings, which catches only IOException.
                if (reminderString.size == 2) {
                    val inMinutes = reminderString[0].toInt()
                    val reminderMethod = BaseReminder.ReminderMethod.valueOf(reminderString[1])
                    val reminder = Reminder().apply {
                        minutes = inMinutes
                        method = reminderMethod
                        fkEvent = 0
                    }
                    Database.getInstance().save(reminder)
                }
            }
        }

        @Throws(IOException::class)
        fun exportSettings(calendarDataManager: CalendarDataManager, writer: Writer) {
            val localOnlyPropertyNames = localOnlyPropertyNames()
            val properties =
                Database.getInstance().selectWhere(DbProperty::class.java, "1=1", null)

            // These names are excluded only on export. OSVersion is then re-added with this
            // machine's value.
            localOnlyPropertyNames.add("PrileLiaSettingsVersion")
            localOnlyPropertyNames.add("AndroidSettingsVersion")
            localOnlyPropertyNames.add("OSVersion")

            // An explicit iterator lets rows be removed from the selected list while walking it.
            val iterator = properties.iterator()
            while (iterator.hasNext()) {
                if (localOnlyPropertyNames.contains(iterator.next().name)) {
                    iterator.remove()
                }
            }

            properties.add(DbProperty("OSVersion", System.getProperty("os.version")))
            properties.add(
                DbProperty(
                    "calendarsettingsjson",
                    buildCalendarsJson(calendarDataManager)
                )
            )

            val reminders =
                Database.getInstance().selectWhere(Reminder::class.java, "fkEvent=0", null)
            val reminderValue = StringBuilder()
            // Produces the format importDefaultReminders parses: two reminders give
            // "10,<method>;30,<method>;" with a trailing ';'.
            reminders.forEach { reminder: Reminder ->
                reminderValue.append(reminder.inMinutes).append(",")
                    .append(reminder.method.name).append(";")
            }
            properties.add(DbProperty("defaultReminders", reminderValue.toString()))

            // Writes one key=value line per property, the format importSettings reads back.
            properties.forEach { writer.write(it.name + "=" + it.value + "\n") }
        }

        private fun buildCalendarsJson(calendarDataManager: CalendarDataManager): String {
            val mapper = ObjectMapper()
            val rootNode = mapper.createObjectNode()
            val calendarsArrayNode = rootNode.putArray("calendars")

            // The keys written here are the ones importCalendarSettings and applyCalendarSettings
            // read; idurl and name serve as the match keys on import.
            calendarDataManager.writableCalendars.forEach { calendar ->
                val calendarSettingsNode = mapper.createObjectNode()
                calendarSettingsNode.put("idurl", calendar.idurl)
                calendarSettingsNode.put("color", calendar.colorInt)
                calendarSettingsNode.put("name", calendar.name)
                calendarSettingsNode.put("calbarname", calendar.calbarName)
                calendarSettingsNode.put("downloadConfig", calendar.downloadconfig.ordinal)
                calendarSettingsNode.put("vibrationpattern", calendar.vibrationpattern)
                calendarSettingsNode.put("iconurl", calendar.iconurl)
                calendarsArrayNode.add(calendarSettingsNode)
            }
            rootNode.put("calendars", calendarsArrayNode)
            return rootNode.toString()
        }

        /**
         * Builds a fresh list on each call, because exportSettings appends to the list it gets.
         */
        private fun localOnlyPropertyNames(): MutableList<String> {
            return ArrayList<String>().apply {
                add("DBVERSION")
                add("tasksgooglepasswd")
                add("generaldbtimezone")
                add(PropertyUtils.dbTimezone)
                add("remindernextreminder")
                add("remindernextremindereventpk")
                add("remindernextremindereventtitle")
                add("searchenteredkeyword")
                add("backupautolastrun")
                add("floatlastcheckeddate")
                add("remhandsmslastcheck")
                add(PropertyUtils.anonymousUserId)
                add("cgsaccid")
                add("cgsaccpd")
                add("syncquicksyncpushtoken")
                add("lstat")
                add("lupdunt")
                add("lfirst")
                add("llast")
                add("proxypassword")
                add("localsyncsystemid")
            }
        }
    }
}
