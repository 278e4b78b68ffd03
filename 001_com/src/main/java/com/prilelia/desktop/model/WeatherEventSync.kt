package com.prilelia.desktop.model

import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.persistency.WeatherDay
import com.prilelia.desktop.persistency.WeatherForecast
import com.prilelia.desktop.persistency.WeatherForecastCache
import org.apache.commons.lang.StringUtils
import org.apache.commons.lang.time.DateUtils
import java.util.Date
import java.util.ResourceBundle
import java.util.logging.Logger

/**
 * Shows the weather forecast of the chosen city: as all-day events of the weather calendar and in the day view's header.
 */
object WeatherEventSync {

    /**
     * Returns null when no city id is stored, so callers treat that like having no forecast.
     */
    private fun loadForecast(): WeatherForecast? {
        val cityId = PropertyUtils.getProperty("weathercityid")
        if (StringUtils.isBlank(cityId)) {
            return null
        }
        // Without a stored choice, the unit defaults to isNonUsLocale().
        val celsius = PropertyUtils.getBooleanPropertyOrDefault("weathercelsius", PropertyUtils.isNonUsLocale())
        return WeatherForecastCache.getInstance().getForecast(PropertyUtils.getProperty("weathercity"), celsius, true, true, cityId)
    }

    /** The forecast for the day of the date, null if there is none. */
    @JvmStatic
    fun findWeatherForDate(date: Date): WeatherDay? {
        return loadForecast()?.days?.firstOrNull { DateUtils.isSameDay(it.date, date) }
    }

    /**
     * Replaces the events of the weather calendar by the current forecast, or removes them when the weather is not shown as events.
     * Runs in a new thread unless the caller is already in the background.
     */
    @JvmStatic
    fun syncWeatherEvents(bundle: ResourceBundle, calendarData: CalendarDataManager, background: Boolean) {
        // A foreground caller only starts a thread that re-enters with background true, so it
        // never waits for the forecast or the database.
        if (!background) {
            Thread({ syncWeatherEvents(bundle, calendarData, true) }, "WeatherEventSync").start()
            return
        }
        try {
            // With event display off the forecast stays null, so the calendar below is only
            // emptied and gets no new days.
            val forecast = if (PropertyUtils.getBooleanPropertyOrDefault("weatherdisplayevent", true)) loadForecast() else null
            val calendar = calendarData.getOrCreateWeatherCalendar(forecast != null, bundle.getString("weather"),
                    PropertyUtils.lightBlueColor) ?: return
            // Clearing first keeps only the latest forecast in the calendar. If a later step
            // fails, the calendar stays empty until the next sync.
            calendarData.clearCalendarEvents(calendar)
            // Same setting and default as in loadForecast, so the unit matches the fetched values.
            val unit = if (PropertyUtils.getBooleanPropertyOrDefault("weathercelsius", PropertyUtils.isNonUsLocale())) "°C" else "°F"
            forecast?.days?.forEach { day ->
                val dayStart = calendarData.calendar
                dayStart.time = day.date
                dayStart.set(java.util.Calendar.HOUR_OF_DAY, 0)
                dayStart.set(java.util.Calendar.MINUTE, 0)
                dayStart.set(java.util.Calendar.SECOND, 0)
                dayStart.set(java.util.Calendar.MILLISECOND, 0)

                val event = Event()
                event.fkCalendar = calendar.pk
                // For example, min 3.4, max 11.6 and description "Cloudy" give "3°C / 12°C
                // Cloudy". A null description leaves a trailing space.
                event.title = "${Math.round(day.min)}$unit / ${Math.round(day.max)}$unit ${StringUtils.defaultString(day.description)}"
                event.startTime = dayStart.time
                event.endTime = calendarData.addDays(1, event.startTime)
                event.isAllday = true
                calendarData.saveEventChanges(event, true, true, false)
            }
        } catch (e: Exception) {
            Logger.getGlobal().warning("Weather events not updated: " + e.localizedMessage)
        }
    }
}
