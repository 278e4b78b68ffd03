/*
 * Builds the weather settings pane: a city search row and, once a city with a latitude is stored,
 * rows for the temperature unit, showing weather as events, the day-view header and sunrise and
 * sunset colors. A search runs an HTTP query on a background thread and parses the JSON "cities"
 * array into OpenWeatherMapCity objects. Back on the JavaFX thread, it offers a choice, takes the
 * only match, or shows an error. Picking a city stores its fields through PropertyUtils, resyncs
 * weather events with the calendar data and rebuilds the layout.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.common.http.OkHttpHelper
import com.prilelia.desktop.foundation.ChangeObserver
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.OptionSelectionListener
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.model.WeatherEventSync
import com.prilelia.desktop.model.json.OpenWeatherMapCity
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.persistency.PersistentBooleanProperty
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.custom.BasePaneRowsVBox
import com.prilelia.desktop.view.custom.OptionPanelBuilder
import java.util.ResourceBundle
import javafx.application.Platform
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import okhttp3.HttpUrl
import okhttp3.Request
import org.apache.commons.lang.StringUtils
import org.codehaus.jackson.map.ObjectMapper

/**
 * calendarData is only handed to WeatherEventSync each time weather events are resynced.
 */
class SettingsListViewWeather(val resourceBundle: ResourceBundle, val calendarData: CalendarDataManager) : BasePaneRowsVBox(resourceBundle) {
    /**
     * Both controls live for the whole pane and are reattached to a new HBox on every rebuild; the
     * field's text is reloaded from "weathercity" each time.
     */
    private val cityField = TextField()
    private val searchButton = Button(resourceBundle.getString("search"))

    init {
        buildLayout()
    }

    /**
     * Clears paneRows first, so calling this again after a city is picked replaces the rows
     * instead of appending duplicates; the button handler is reassigned each time.
     */
    private fun buildLayout() {
        paneRows.clear()
        paneRows.addSectionHeader(resourceBundle.getString("edit_location"))

        val hbox = HBox(5.0, Label(resourceBundle.getString("city")), cityField, searchButton)
        cityField.text = PropertyUtils.getProperty("weathercity");
        hbox.alignment = Pos.BASELINE_LEFT
        paneRows.addNodeAt(hbox, null, 0)
        HBox.setHgrow(cityField, Priority.ALWAYS)

        searchButton.onAction = EventHandler<ActionEvent> { this.onSearchClicked(it) }

        // A stored latitude marks that a city was picked; while it is blank or missing, only the
        // search row is shown.
        if (!StringUtils.isBlank(PropertyUtils.getProperty("weathercitylat"))) {
            paneRows.addNodeAt(
                Label(
                    resourceBundle.getString("selectedcity") + ": " + PropertyUtils.getProperty("weathercity") +
                            " (" + PropertyUtils.getProperty("weathercitylat") + ", " + PropertyUtils.getProperty("weathercitylon") + ')'
                ), null, 0
            )

            paneRows.addSectionHeader(resourceBundle.getString("weather"))
            val temperature = resourceBundle.getString("temperature")

            fun createChooser(): Node {
                // The default index points into the unit list: 1 (°C) for non-US locales, 0 (°F)
                // otherwise.
                return Utils.indexChooser(
                    temperature,
                    listOf("°F", "°C"),
                    "weathercelsius",
                    if (PropertyUtils.isNonUsLocale()) 1 else 0
                )
            }

            paneRows.addNodeAt(createChooser(), null, 0)

            // Defaults to checked; each toggle triggers a resync of weather events through
            // onEventsToggled.
            paneRows.addNodeAt(
                Utils.checkBoxWithListener(resourceBundle.getString("asevents"), "weatherdisplayevent", true, ChangeObserver {
                    onEventsToggled()
                }), null, 0
            )

            paneRows.addSectionHeader(resourceBundle.getString("dayview"))
            paneRows.addNodeAt(
                Utils.checkBox(resourceBundle.getString("indateheader"), "weatherdisplaydayviewheader", false),
                null, 0
            )

            paneRows.addSectionHeader(resourceBundle.getString("sunrisesunset"))
            // Sub-items come from addSunViewOptions, which nests one checkbox per view, each
            // revealing its own color pickers.
            paneRows.addCheckBoxWithSubItems(
                resourceBundle.getString("displaysunriseandsunset"),
                PersistentBooleanProperty("sunenabled", false),
                this::addSunViewOptions,
                null
            )
        }
    }

    /**
     * City selection and the events checkbox both route through here, so every change that affects
     * weather events triggers one resync.
     */
    private fun saveCalendarData() {
        WeatherEventSync.syncWeatherEvents(resourceBundle, calendarData, false)
    }

    // Colors are ARGB ints: -256 is yellow
    private fun addSunriseSunsetRows(builder: OptionPanelBuilder) {
        builder.addNodeAt(
            Utils.colorPicker(resourceBundle.getString("sunrise"), "sundaycolsunrise", -256),
            null,
            0
        )
        builder.addNodeAt(
            Utils.colorPicker(resourceBundle.getString("sunset"), "sundaycolsunset", -256),
            null,
            0
        )
    }

    /**
     * Properties are written before the resync so it sees the new city, and the layout is rebuilt
     * last so the latitude check passes and the label shows the new values.
     */
    private fun selectCity(city: OpenWeatherMapCity) {
        PropertyUtils.setProperty("weathercity", city.name)
        PropertyUtils.setProperty("weathercitycountry", city.country)
        PropertyUtils.setLongProperty("weathercityid", city.cityId)
        PropertyUtils.setDoubleProperty("weathercitylat", city.lat)
        PropertyUtils.setDoubleProperty("weathercitylon", city.lon)

        saveCalendarData()
        buildLayout()
    }

    private fun onSearchClicked(event: ActionEvent) {
        val client = OkHttpHelper.getClient()
        val request = Request.Builder()
        // A '%' is appended to the typed text, so typing "Par" sends a query of "Par%".
        val url = HttpUrl.parse("https://weather-search.example/OpenWeatherMapCitySearch/rest/search")!!.newBuilder()
            .addQueryParameter("q", cityField.text + '%').build()
        // The network call and JSON parsing run off the JavaFX thread; UI work happens only inside
        // Platform.runLater.
        Thread {
            val response = client.newCall(request.url(url).build()).execute()
            // A response that is not successful produces no dialog and no change.
            if (response.isSuccessful) {
                val objectMapper = ObjectMapper()
                val result = ArrayList<OpenWeatherMapCity>()
                val cities = objectMapper.readTree(response.body()?.byteStream()).get("cities")
                // If the "cities" key is absent, result stays empty and the error alert is shown.
                if (cities != null) {
                    for (i in 0 until cities.size()) {
                        val cityData = cities.get(i)
                        val cityId = cityData.get("cityId").valueAsLong
                        val name = cityData.get("name").textValue
                        val country = cityData.get("country").textValue
                        result.add(
                            OpenWeatherMapCity(
                                cityId,
                                name,
                                country,
                                cityData.get("coord_lon").doubleValue,
                                cityData.get("coord_lat").doubleValue
                            )
                        )
                    }
                }
                Platform.runLater {
                    // With two or more matches, each becomes an option labelled "name, country
                    // (lat, lon)", and picking the second calls selectCityAt(result, 1); one match
                    // is selected directly; zero shows the alert.
                    if (result.size > 1) {
                        val optionStrings = ArrayList<String?>()
                        for (city in result) {
                            optionStrings += city.name + ", " + city.country + " (" + city.lat + ", " + city.lon + ')'
                        }
                        DialogUtils.showOptionDialog(OptionSelectionListener
                        { i: Int -> this.selectCityAt(result, i) }, null, scene.window, scene.window,
                            *optionStrings.toTypedArray<String?>())
                    } else if (result.size == 1) {
                        selectCity(result[0])
                    } else {
                        val alert = Alert(Alert.AlertType.ERROR)
                        alert.contentText = "City not found"
                        alert.show()
                    }
                }
            }
        }.start()
    }

    private fun onEventsToggled() {
        saveCalendarData()
    }

    // Colors are ARGB ints: -256 is yellow, -7829368 is gray
    private fun addAgendaSunRows(optionPanelBuilder: OptionPanelBuilder) {
        optionPanelBuilder.addNodeAt(
            Utils.colorPicker(resourceBundle.getString("sunrise"), "sunagendacolsunrise", -256),
            null,
            0
        )
        optionPanelBuilder.addNodeAt(
            Utils.colorPicker(resourceBundle.getString("sunset"), "sunagendacolsunset", -7829368),
            null,
            0
        )
    }

    /**
     * Both checkboxes start unchecked and each reveals its own pair of color pickers:
     * "sundayenabled" the day-view pair, and "sunagendaenabled" the agenda pair.
     */
    private fun addSunViewOptions(optionPanelBuilder: OptionPanelBuilder) {
        optionPanelBuilder.addCheckBoxWithSubItems(resourceBundle.getString("dayview"),
                PersistentBooleanProperty("sundayenabled", false), this::addSunriseSunsetRows, null)
        optionPanelBuilder.addCheckBoxWithSubItems(resourceBundle.getString("agendaview"),
                PersistentBooleanProperty("sunagendaenabled", false), this::addAgendaSunRows, null)
    }

    /**
     * Turns the dialog's chosen index into a city; the index matches result because the option
     * strings were built from it in the same order.
     */
    private fun selectCityAt(result:ArrayList<OpenWeatherMapCity>,rval:Int) {
        selectCity(result[rval])
    }
}
