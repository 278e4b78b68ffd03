/*
 * Opens a window with a WebView that loads the Toodledo authorization page for the configured
 * client ID. The constructor does all of the setup, and FXMLLoader.load calls initialize while it
 * runs. initialize hooks the web engine's location changes to a ToodledoLocationListener built
 * with this controller. A random state value is generated and sent in the URL.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.controller.settings.SettingsAccountsController
import com.prilelia.desktop.model.db.TasksAccount
import com.prilelia.desktop.persistency.toodledo.ToodledoSync
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.net.URL
import java.security.SecureRandom
import java.util.ResourceBundle
import javafx.fxml.FXML
import javafx.fxml.FXMLLoader
import javafx.fxml.Initializable
import javafx.scene.Scene
import javafx.scene.layout.Pane
import javafx.scene.web.WebView
import javafx.stage.Stage
import javafx.stage.Window

/**
 * The constructor throws IOException if the FXML cannot be loaded; the window title falls back to
 * "PrileLia" when tasksAccount is null.
 */
class ToodledoBrowserLoginController @Throws(java.io.IOException::class) constructor(val programSettings: LayoutContext, val account: TasksAccount, private val onClose: Runnable?, window: Window?, optionalText: String, val tasksAccount: TasksAccount?) : Initializable {
    // Declared before the init block so the FXML injection during loading is not overwritten
    @FXML
    var webview: WebView? = null

    /**
     * This is the decimal text of a SecureRandom double in [0, 1), for example "0.7312…", and it
     * is sent as the OAuth state parameter.
     */
    val state: String
    /**
     * This runs inside loader.load in the init block, after the webview has been injected, so the
     * listener is in place before the first page load.
     */
    override fun initialize(location: URL, resources: ResourceBundle) {
        val locationListener = ToodledoLocationListener(this)
        webview!!.engine
            .locationProperty()
            .addListener({ observable, oldValue, newValue -> locationListener.invoke(observable, oldValue, newValue) })
    }

    /**
     * setController must come before load so that the FXML fields and initialize bind to this
     * instance.
     */
    init {
        val loader = FXMLLoader()
        loader.setController(this)
        loader.resources = programSettings.bundle
        loader.setLocation(SettingsAccountsController::class.java.getResource("/com/prilelia/desktop/controller/toodledobrowser.fxml"))
        val stage = Stage()
        stage.title = tasksAccount?.name ?: "PrileLia"
        if (window != null) {
            stage.initOwner(window)
        }
        // The loaded pane's preferred size sets the scene size.
        val ui = loader.load<Pane>()
        stage.scene = Scene(ui, ui.prefWidth, ui.prefHeight)
        state = "" + SecureRandom().nextDouble()

        //start loading
        val url =
            "https://api.toodledo.com/3/account/authorize.php?response_type=code&client_id=" + ToodledoSync.clientId + "&state=" +
                    state + "&scope=basic%20tasks%20lists%20write"
        // This load needs the webview that load() injected at the earlier step, so the two steps
        // cannot be swapped.
        webview!!.engine.load(url)
        stage.show()
        // onClose runs whenever the window is hidden, whatever the reason; when onClose is null,
        // nothing runs.
        stage.setOnHidden({ onClose?.run() })
    }

}
