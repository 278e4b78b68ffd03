package com.prilelia.desktop.view.month;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.persistency.CalendarDataManager;
import com.prilelia.desktop.persistency.PropertyUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * The date label of a day of the month view: the day number, with the month's name on the first day of a month.
 */
final class DefaultMonthDayLabelFormat implements MonthDayLabelFormat {

    @Override
    public String formatLabel(final Calendar cal, final Date startDate, final CalendarDataManager calendarData) {
        if (cal.get(Calendar.DAY_OF_MONTH) == 1) {
            return calendarData.createDateFormat("d MMMM", new ConvertTranslations()).format(startDate);
        }
        return String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public boolean isShowWeekNumbers() {
        return PropertyUtils.getBooleanPropertyOrDefault("monthweeknr", false);
    }

    @Override
    public boolean isShowYear() {
        return PropertyUtils.getBooleanPropertyOrDefault("monthdayyear", false);
    }
}
