package com.prilelia.desktop.persistency

import java.util.Date

/**
 * One day of a weather forecast (the values of a day of the OpenWeatherMap daily forecast).
 * [temperature] is the day's temperature; the others are the night, evening and morning ones.
 */
class WeatherDay(
    val date: Date,
    val icon: String,
    val min: Double,
    val max: Double,
    val description: String,
    val rain: Double,
    val temperature: Double,
    val night: Double,
    val evening: Double,
    val morning: Double,
    val pressure: Double,
    val humidity: Double,
    val windSpeed: Double,
    val windDirection: Double,
    val clouds: Double
)
