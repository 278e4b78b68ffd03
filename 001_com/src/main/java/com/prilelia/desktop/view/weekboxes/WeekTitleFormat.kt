/*
 * Supplies the day-header text for week view cells and reads the two boolean settings that decide
 * whether week numbers and the year are shown. The label comes from a date pattern built through
 * the calendar data manager with a translation helper and applied to the given start date; the
 * calendar argument is not used.
 */
package com.prilelia.desktop.view.weekboxes

import com.prilelia.android.ConvertTranslations
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.month.MonthDayLabelFormat
import java.util.Calendar
import java.util.Date

class WeekTitleFormat internal constructor(private val column: Int, private val row: Int) : MonthDayLabelFormat {

    override fun formatLabel(cal: Calendar, startDate: Date, calendarData: CalendarDataManager): String {
        // Only the cell at column 0, row 0 adds month and year in parentheses, so the top-left box
        // carries that context while the others show only day number and weekday.
        return if (column == 0 && row == 0) {
            val dateFormatWithMonth = calendarData.createDateFormat("dd EEEE (MMMM yyyy)", ConvertTranslations())
            dateFormatWithMonth.format(startDate)
        } else {
            val format = calendarData.createDateFormat("dd EEEE", ConvertTranslations())
            return format.format(startDate)
        }
    }

    override fun isShowWeekNumbers(): Boolean {
        return PropertyUtils.getBooleanPropertyOrDefault("weekweeknr", false)
    }

    override fun isShowYear(): Boolean {
        return  PropertyUtils.getBooleanPropertyOrDefault("weekdayyear", false)
    }

}
