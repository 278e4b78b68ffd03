/*
 * Pairs a mail Part with a label that toString returns, and holds static time-zone helpers.
 * parseTimeZone turns a name into a TimeZone through abbreviation aliases, the Exchange settings
 * map and the Windows zone table. migrateTimeZone resolves the stored and the new zone with it,
 * rewrites date-only values in Event, ParsedRecurrence and ParsedRecurrenceException rows through
 * convertDate, and then records the new zone and runs the callback.
 */
package com.prilelia.desktop.foundation

import com.prilelia.common.exchange.ExchangeCalendarSyncManager
import com.prilelia.common.formatting.WindowsTimeZones
import com.prilelia.desktop.model.ParsedRecurrenceException
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.model.db.ParsedRecurrence
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.PropertyUtils

import java.util.Calendar
import java.util.Date
import java.util.TimeZone

import javax.mail.Part

import unnamed.PrileLiaHelper

open class LabeledPart(private val label: String, open val part: Part) {
	override fun toString(): String {
		return label
	}

	companion object {
		@JvmStatic
		fun parseTimeZone(timeZoneName: String?): TimeZone {
			var timeZoneName = timeZoneName
			// A null or empty name falls back to the JVM default zone.
			if (timeZoneName == null || timeZoneName.length == 0) {
				return TimeZone.getDefault()
			}

			// Five abbreviations become region ids first, for example "PST" becomes
			// "America/Los_Angeles", and the result then still goes through the two lookups below.
			if ("EST" == timeZoneName) {
				timeZoneName = "America/New_York"
			} else if ("CST" == timeZoneName) {
				timeZoneName = "America/Mexico_City"
			} else if ("MST" == timeZoneName) {
				timeZoneName = "America/Edmonton"
			} else if ("PST" == timeZoneName) {
				timeZoneName = "America/Los_Angeles"
			} else if ("CET" == timeZoneName) {
				timeZoneName = "Europe/Madrid"
			}

			// A value stored in the Exchange sync settings under this name replaces it.
			val winTimeZone = ExchangeCalendarSyncManager.settings[timeZoneName] as String?
			if (winTimeZone != null) {
				timeZoneName = winTimeZone
			}

			// A Windows zone id found in the table is replaced by the name it maps to. Names that
			// neither lookup knows reach TimeZone.getTimeZone unchanged.
			var newName = WindowsTimeZones.WINDOWS_TIMEZONE_IDS[timeZoneName]
			if (newName != null) {
				timeZoneName = newName
			}

			return TimeZone.getTimeZone(timeZoneName)
		}

		// Moves all date-only values stored in the database from the stored time zone to the new one.
		@JvmStatic
		fun migrateTimeZone(dataManager: CalendarDataManager, newTimeZone: String?, runNext: Runnable?) {
			// The zone the data is stored in comes from the "generaldbtimezone" property, or the
			// JVM default id when that property is unset.
			val oldTimeZone = PropertyUtils.getPropertyOrDefault("generaldbtimezone", TimeZone.getDefault().id)
			val oldCal = dataManager.calendar
			oldCal.timeZone = parseTimeZone(oldTimeZone)
			val newCal = dataManager.calendar
			newCal.timeZone = parseTimeZone(newTimeZone)

			// One condition is shared by the recurrence count and the recurrence select, so the
			// two cover the same rows.
			val yesCount = "(startDatetime IS NOT NULL AND startHasTime=false) OR (endDatetime IS NOT NULL AND endHasTime=false) OR (untilDatetime IS NOT NULL AND untilHasTime=false)"
			val yesCnt = Database.getInstance().queryInt("SELECT COUNT(*) FROM Event WHERE allday=true")
			val yes2Cnt = Database.getInstance().queryInt("SELECT COUNT(*) FROM ParsedRecurrence WHERE $yesCount")
			val yes3Cnt = Database.getInstance().queryInt("SELECT COUNT(*) FROM ParsedRecurrenceException WHERE datetime IS NOT NULL and hasTime=false")
			val yes4Cnt = Database.getInstance().queryInt("SELECT COUNT(*) FROM Event WHERE fkOrigEvent != 0 AND origStartTime IS NOT NULL AND fkOrigEvent IN (SELECT pk FROM Event WHERE allday=true)")
			// These counts only feed the progress log lines as done/total.
			val totalCnt = yesCnt + yes2Cnt + yes3Cnt + yes4Cnt
			var originalTotalCnt = 0

			PrileLiaHelper.logInfo("PrileLia", "Changing timezone $originalTotalCnt/$totalCnt")
			var events = Database.getInstance().selectWhere(Event::class.java, "allday=true", null)
			for (event in events) {
				event.startTime = convertDate(event.startTime, oldCal, newCal)
				event.endTime = convertDate(event.endTime, oldCal, newCal)
				Database.getInstance().save(event)
				originalTotalCnt++
			}

			PrileLiaHelper.logInfo("PrileLia", "Changing timezone $originalTotalCnt/$totalCnt")
			val recurrences = Database.getInstance().selectWhere(ParsedRecurrence::class.java, yesCount, null)
			for (event in recurrences) {
				// A recurrence row is selected when any one of its fields is date-only, so each
				// field is checked and fields with a time are left untouched.
				if (!event.isStartHasTime) {
					event.startDateTime = convertDate(event.startDateTime, oldCal, newCal)
				}
				if (!event.isEndHasTime) {
					event.endDateTime = convertDate(event.endDateTime, oldCal, newCal)
				}
				if (!event.isUntilHasTime) {
					event.untilDatetime = convertDate(event.untilDatetime, oldCal, newCal)
				}
				Database.getInstance().save(event)
				originalTotalCnt++
			}

			PrileLiaHelper.logInfo("PrileLia", "Changing timezone $originalTotalCnt/$totalCnt")
			var exceptions = Database.getInstance().selectWhere(ParsedRecurrenceException::class.java, "datetime IS NOT NULL AND hasTime=false", null)
			for (e in exceptions) {
				e.datetime = convertDate(e.datetime, oldCal, newCal)
				Database.getInstance().save(e)
				originalTotalCnt++
			}

			PrileLiaHelper.logInfo("PrileLia", "Changing timezone $originalTotalCnt/$totalCnt")
			// Exceptions of all-day events keep their original start in the same date-only form,
			// so it moves the same way as the parent event.
			events = Database.getInstance().selectWhere(Event::class.java, "fkOrigEvent != 0 AND origStartTime IS NOT NULL AND fkOrigEvent IN (SELECT pk FROM Event WHERE allday=true)", null)
			for (event in events) {
				event.origStartTime = convertDate(event.origStartTime, oldCal, newCal)
				Database.getInstance().save(event)
			}

			PrileLiaHelper.logInfo("PrileLia", "Changing timezone finished.")
			// The new zone is recorded only after every loop has finished. If a query or save
			// throws first, the property still names the old zone.
			PropertyUtils.setProperty("generaldbtimezone", newTimeZone)

			runNext?.run()
		}

		// Keeps the wall-clock fields of the date and reinterprets them in the new calendar's time zone.
		private fun convertDate(date: Date?, calendarOld: Calendar, calendarNew: Calendar): Date? {
			if (date == null) {
				return null
			} else {
				calendarOld.time = date
				calendarNew.clear()
				// This sets year, month, day, hour, minute and second at once. Midnight of a day
				// in the old zone becomes midnight of that day in the new zone, and the
				// milliseconds stay zero because of the clear above.
				calendarNew[calendarOld[Calendar.YEAR], calendarOld[Calendar.MONTH], calendarOld[Calendar.DAY_OF_MONTH], calendarOld[Calendar.HOUR_OF_DAY], calendarOld[Calendar.MINUTE]] = calendarOld[Calendar.SECOND]
				return calendarNew.time
			}
		}
	}
}
