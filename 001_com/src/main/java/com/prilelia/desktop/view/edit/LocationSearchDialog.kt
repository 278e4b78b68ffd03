/*
 * Runs a location search dialog. On initialize it disables input, shows a wait text and loads the
 * available location services on a background thread. Back on the JavaFX thread it then enables
 * the search field and shows provider credits. Each search runs on a new thread and sends the
 * field text and the default locale's language to the loaded service. It parses the result array
 * into NamedType rows, and picking a row passes its name to locationSelectedListener and hides the
 * window. The FXML fields and myProgramSettings must be set before initialize, and service must be
 * loaded before a search can run.
 */
package com.prilelia.desktop.view.edit

import com.prilelia.common.http.HttpHelper
import com.prilelia.desktop.controller.ProgramSettingsAware2
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.json.AvailableLocationServices
import com.prilelia.desktop.model.json.AvailableLocationServicesItem
import com.prilelia.desktop.network.ApiConfig
import com.prilelia.desktop.view.modularlayout.LayoutContext

import java.net.URL
import java.util.Locale
import java.util.ResourceBundle

import javafx.application.Platform
import javafx.beans.value.ObservableValue
import javafx.collections.FXCollections
import javafx.event.Event
import javafx.fxml.Initializable
import javafx.scene.control.Button
import javafx.scene.control.ListView
import javafx.scene.control.TextField
import javafx.scene.text.Text

import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

import org.codehaus.jackson.map.DeserializationConfig
import org.codehaus.jackson.map.ObjectMapper

class LocationSearchDialog: ProgramSettingsAware2, Initializable {

    lateinit var tfSearch: TextField
    lateinit var buttonSearch: Button
    lateinit var textPleaseWait: Text
    lateinit var textSearchPerformed: Text
    lateinit var textPrivacyPolicy: Text
    lateinit var listViewResults: ListView<NamedType>
    lateinit var myProgramSettings: LayoutContext
    private lateinit var service: AvailableLocationServicesItem
    lateinit var locationSelectedListener: LocationSelectedListener
    /**
     * Text of the last search that got a successful response; searching the same text again sends
     * no request.
     */
    private var lastSearchText: String? = null

    fun getProgramSettings(): LayoutContext {
        return myProgramSettings
    }

    override fun setProgramSettings(programSettings: LayoutContext) {
        myProgramSettings = programSettings
    }

    override fun initialize(location: URL?, resources: ResourceBundle?) {
        tfSearch.isDisable = true
        buttonSearch.isDisable = true
        buttonSearch.isDefaultButton = true
        DialogUtils.setNodeVisible(textPleaseWait, true)
        DialogUtils.setNodeVisible(textSearchPerformed, false)
        DialogUtils.setNodeVisible(textPrivacyPolicy, false)

        // Loading runs off the JavaFX thread so the dialog stays responsive; the outcome comes
        // back through Platform.runLater.
        Thread {
            loadLocationServices()
        }.start()
    }

    fun onSearch() {
        Thread {
            performSearch()
        }.start()
    }

    /**
     * Runs on the JavaFX thread once service is set; the provider credit and privacy link appear
     * only when the service has a provider.
     */
    private fun showServiceDetails() {
        DialogUtils.setNodeVisible(textPleaseWait, false)
        tfSearch.isDisable = false
        buttonSearch.isDisable = false
        tfSearch.requestFocus()

        service.provider?.let { provider ->
            this.textSearchPerformed.text = this.myProgramSettings.bundle.getString("searchperformedusing") + " " + provider.name
            this.textSearchPerformed.onMouseClicked = ProviderLinkHandler<Event>(provider)
            this.textPrivacyPolicy.text = this.myProgramSettings.bundle.getString("clickhereprivacypolicy")
            this.textPrivacyPolicy.onMouseClicked = PrivacyPolicyClickHandler<Event>(this, provider)
            DialogUtils.setNodeVisible(this.textSearchPerformed, true)
            DialogUtils.setNodeVisible(this.textPrivacyPolicy, true)
        }
    }

    /**
     * A failure while loading services shows the error and closes the dialog, because no search
     * can run without a service.
     */
    private fun showSearchError(exception: Exception) {
        DialogUtils.showError(exception)
        val myStage = tfSearch.scene.window
        myStage.hide()
    }

    private fun loadLocationServices() {
        try {
            val locationServices = HttpHelper.fetchUrlNoAuth(ApiConfig.getBaseUrl() + "/address/availableservices.json")
            val mapper = ObjectMapper()
            mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                // Only the entry the items map's iterator yields first is used; an empty map makes
                // next() throw, which lands in the catch below.
                this.service = mapper.readValue(locationServices, AvailableLocationServices::class.java).items.values.iterator().next()
            Platform.runLater {
                showServiceDetails()
            }
        } catch (e: Exception) {
            Platform.runLater {
                showSearchError(e)
            }
        }
    }

    /**
     * Only the new selection h1 is used: its name goes to the listener and the window closes.
     */
    private fun onResultSelected(value: ObservableValue<out NamedType>?, h: NamedType?, h1: NamedType?) {
        this.locationSelectedListener.locationSelected(h1!!.name)
        val myStage = tfSearch.scene.window
        myStage.hide()
    }

    private fun showSearchResults(newResultRows: java.util.ArrayList<NamedType>) {
        // Called after each successful search; it sets the cell factory, replaces the items and
        // registers a selection listener.
        this.listViewResults.setCellFactory { LocationResultCell() }
        this.listViewResults.items = FXCollections.observableList(newResultRows)
        this.listViewResults.selectionModel.selectedItemProperty().addListener { value, h, h1 -> onResultSelected(value, h, h1) }
    }

    private fun performSearch() {
        val searchQuery = this.tfSearch.text
        // Queries of three characters or fewer are skipped, and so is a repeat of the last
        // successful query; "Rome" (4) is sent, "Rom" (3) is not.
        if (searchQuery.length > 3 && this.lastSearchText != searchQuery) {
            val viewbox = ""
            val language = Locale.getDefault().language
            // The service link is appended to the API base URL's address path, and the builder
            // encodes the query parameters added below.
            val url = HttpUrl.parse(ApiConfig.getBaseUrl() + "/address/" + this.service.link)
            val addressSearchUrl = url!!.newBuilder()
                    .addQueryParameter("location", searchQuery)
                    .addQueryParameter("viewbox", viewbox)
                    .addQueryParameter("language", language)
                    .build()

            val httpClient = OkHttpClient()
            val request = Request.Builder().url(addressSearchUrl).build()
            // execute() blocks this background thread until the response arrives; an unsuccessful
            // response leaves lastSearchText unchanged, so the same text can be searched again.
            val response = httpClient.newCall(request).execute()
            if (response.isSuccessful) {
                lastSearchText = searchQuery
                val newResultRows = java.util.ArrayList<NamedType>()
                val parent = ObjectMapper()
                // Each element of the result array becomes a row; a missing name becomes an empty
                // string, while a missing type stays null.
                val res = parent.readTree(response.body()?.string())["result"]
                res.forEach { item ->
                    newResultRows.add(NamedType(item["name"]?.textValue ?: "", item["type"]?.textValue))
                }
                Platform.runLater {
                    showSearchResults(newResultRows)
                }
            }
        }
    }

}
