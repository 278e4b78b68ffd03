/*
 * Shows one weather day as a centred row. Each updateWeather call replaces the row's label and
 * icon.
 */
package com.prilelia.desktop.view.day

import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.persistency.WeatherDay
import tornadofx.View
import tornadofx.hbox
import tornadofx.imageview
import tornadofx.label
import tornadofx.replaceChildren

/**
 * [View] showing the rounded temperature and the icon of a weather day.
 */
class WeatherView : View() {

    val weatherBox = hbox(op = CenteredHBoxBuilder)

    fun updateWeather(weather: WeatherDay) {
        // The unit flag comes from the "weathercelsius" property, with isNonUsLocale() passed as
        // the default.
        val celsius = PropertyUtils.getBooleanPropertyOrDefault(
            "weathercelsius",
            PropertyUtils.isNonUsLocale()
        )
        weatherBox.replaceChildren {
            // Math.round rounds halves up: a temperature of 21.5 with celsius set gives "22°C",
            // and -0.5 gives "0°C".
            label("${Math.round(weather.temperature)}" + if (celsius) "°C" else "°F")
            imageview(weather.icon, op = WeatherIconBuilder)
        }
    }

    override val root = weatherBox
}
