/*
 * A simple browser module: a WebView fills the center, and a toolbar above holds back and forward
 * buttons, a growing address field and a default open button. The enter-key and open handlers are
 * given this module, the field and the view. onOpen turns the field text into an address or a web
 * search and loads it. A PrevNextButtonsUpdater on the history index also receives this module and
 * view, and onCheckPrevNextButtons sets the two buttons from that history.
 */
package com.prilelia.desktop.view

import com.prilelia.common.http.OkHttpHelper
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.NodeColorBinding
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.prilelia.desktop.view.modularlayout.ModuleContent
import java.net.URLEncoder
import javafx.geometry.Insets
import javafx.scene.control.Button
import javafx.scene.control.TextField
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.web.WebView
import okhttp3.Request

class WebviewModule(programSettings: LayoutContext, private val baseSettings: NodeColorBinding) : BorderPane(), ModuleContent {
    override fun getBaseSettings() = baseSettings

    private val prevButton: Button
    private val nextButton: Button

    init {
        val webView = WebView()
        DialogUtils.configureWebView(webView)
        webView.engine.userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36"
        center = webView
        val addressField = TextField()
        val enterKeyHandler = WebviewEnterKeyHandler(this, addressField, webView)
        addressField.onKeyReleased = enterKeyHandler
        val openButton = Button(programSettings.bundle.getString("open"))
        openButton.isDefaultButton = true

        prevButton = Button("<<")
        prevButton.onMouseClicked = WebviewBackHandler(webView)
        // Both buttons start disabled because a new view has no history.
        prevButton.isDisable = true
        nextButton = Button(">>")
        nextButton.onMouseClicked = WebviewForwardHandler(webView)
        nextButton.isDisable = true

        webView.engine.history.currentIndexProperty().addListener(PrevNextButtonsUpdater(this, webView))

        val buttons = HBox(5.0, prevButton, nextButton, addressField, openButton)
        padding = Insets(5.0)
        top = buttons
        HBox.setHgrow(addressField, Priority.ALWAYS)
        openButton.onMouseClicked = WebviewOpenHandler(this, addressField, webView)
    }

    internal fun onCheckPrevNextButtons(webView: WebView) {
        // Next is disabled at the last history entry and back at the first: with 3 entries at
        // index 1 both are enabled, and with an empty history both stay disabled.
        nextButton.isDisable = (webView.engine.history.currentIndex >= webView.engine.history.entries.size - 1)
        prevButton.isDisable = (webView.engine.history.currentIndex <= 0)
    }

    internal fun onOpen(addressField: TextField, webView: WebView) {
        var url = addressField.text.trim()
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://${url}"
        }
        try {
            // Probe the address first; if it can't be reached, search for the entered text instead
            val okHttpClient = OkHttpHelper.getClient()
            val request = Request.Builder()
                    .url(url)
                    .head()
                    .build()
            // execute() blocks the calling thread until the HEAD request answers or fails.
            val response = okHttpClient.newCall(request).execute()
            when (response.isSuccessful) {
                true -> {
                    response.body()?.close()
                }
                else -> {
                    // A reply outside the 2xx range searches for the typed text instead.
                    url = "https://www.google.com/search?q=" + URLEncoder.encode(addressField.text.trim(), "utf-8")
                }
            }
        }
        catch (e: Exception) {
            // Any failure also becomes a search. For example, two words with a space make an
            // invalid URL, the request builder throws, and the words are searched with the space
            // encoded as +.
            url = "https://www.google.com/search?q=" + URLEncoder.encode(addressField.text.trim(), "utf-8")
        }
        webView.engine.load(url)
        onCheckPrevNextButtons(webView)
    }

    override fun getNodeName(programSettings: LayoutContext) = programSettings.bundle.getString("browser")

    /**
     * Returns null, so nothing about this module is saved.
     */
    override fun getSettingsString(): String? = null
}
