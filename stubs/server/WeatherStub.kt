// Stands in for the weather services of Settings > Weather and the day view: the city search of
// weather-search.example (over the city list files/weather/cities.txt: id;name;country;lon;lat), OpenWeatherMap's
// 16-day forecast of api.openweathermap.org (computed for the days asked from the city's latitude, the season and the
// day) and its icons on openweathermap.org/img/w/ (placeholder PNGs).
package com.prilelia.stubs

import java.io.File
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Random
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt

/**
 * Serves three routes: a name-prefix city search over the cities file, placeholder icon PNGs, and
 * a daily forecast of 1 to 16 days (default 7) built from a Random seeded by city id and date, so
 * repeated calls give the same weather. Every day gets weather id 800, unlike OpenWeatherMap,
 * where 800 means clear sky and rain, snow or clouds have their own ids.
 */
class WeatherStub : Stub {
    override val routes = listOf("weather-search.example/OpenWeatherMapCitySearch/rest/search",
        "api.openweathermap.org/data/2.5/forecast/daily", "openweathermap.org/img/w/")

    class City(val id: Long, val name: String, val country: String, val lon: Double, val lat: Double)

    val cities = File(FILES, "weather/cities.txt").readLines().filter { it.isNotBlank() }.map { line ->
        val (id, name, country, lon, lat) = line.split(';')
        City(id.toLong(), name, country, lon.toDouble(), lat.toDouble())
    }

    override fun handle(call: Call) {
        when {
            call.path.startsWith("/OpenWeatherMapCitySearch/") -> {
                val prefix = call.query["q"].orEmpty().removeSuffix("%").trim()
                call.json(mapOf("cities" to cities.filter { it.name.startsWith(prefix, ignoreCase = true) }.map {
                    mapOf("cityId" to it.id, "name" to it.name, "country" to it.country, "coord_lon" to it.lon, "coord_lat" to it.lat)
                }))
            }
            call.path.startsWith("/img/w/") -> call.respond(200, placeholderPng(call.path, 50), "image/png")
            else -> {
                val city = cities.firstOrNull { it.id.toString() == call.query["id"] || it.name.equals(call.query["q"], true) }
                    ?: return call.json(mapOf("cod" to "404", "message" to "city not found"), 404)
                val days = (call.query["cnt"]?.toIntOrNull() ?: 7).coerceIn(1, 16)
                call.json(mapOf("city" to mapOf("id" to city.id, "name" to city.name, "country" to city.country,
                    "coord" to mapOf("lon" to city.lon, "lat" to city.lat)), "cnt" to days,
                    "list" to (0 until days).map { day(city, LocalDate.now(ZoneOffset.UTC).plusDays(it.toLong()), call.query["units"] == "imperial") }))
            }
        }
    }

    /** The forecast of one day: a yearly curve by latitude (coldest in January in the north) and the day's own swing. */
    private fun day(city: City, date: LocalDate, imperial: Boolean): Map<String, Any> {
        val random = Random(city.id * 100_000 + date.toEpochDay())
        val season = cos(2 * Math.PI * (date.dayOfYear - 15) / 365.0) * (if (city.lat < 0) 1 else -1)
        val mean = 28 - 0.45 * abs(city.lat) + 0.25 * abs(city.lat) * season + random.nextGaussian() * 3
        fun temp(celsius: Double) = ((if (imperial) celsius * 9 / 5 + 32 else celsius) * 100).roundToInt() / 100.0
        val clouds = random.nextInt(101)
        val humidity = 40 + random.nextInt(60)
        val (icon, description) = when {
            humidity > 85 && mean < 1 -> "13d" to "light snow"
            humidity > 85 -> "10d" to "light rain"
            clouds < 20 -> "01d" to "clear sky"
            clouds < 40 -> "02d" to "few clouds"
            clouds < 70 -> "03d" to "scattered clouds"
            else -> "04d" to "overcast clouds"
        }
        val speed = 1 + random.nextDouble() * 8
        return mapOf("dt" to date.atTime(12, 0).toEpochSecond(ZoneOffset.UTC),
            "temp" to mapOf("day" to temp(mean), "min" to temp(mean - 4), "max" to temp(mean + 4), "night" to temp(mean - 3),
                "eve" to temp(mean - 1), "morn" to temp(mean - 2)),
            "pressure" to 1000 + random.nextInt(30), "humidity" to humidity,
            "weather" to listOf(mapOf("id" to 800, "main" to description, "description" to description, "icon" to icon)),
            "speed" to ((if (imperial) speed * 2.237 else speed) * 100).roundToInt() / 100.0, "deg" to random.nextInt(360),
            "clouds" to clouds)
    }
}
