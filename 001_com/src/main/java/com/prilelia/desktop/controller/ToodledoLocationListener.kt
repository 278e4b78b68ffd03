/*
 * Reacts to location changes of the login web view. Once a URL carries a code and the expected
 * state, a background thread trades the code for tokens and stores them in the account. Then, on
 * the FX thread, it either adds a new Toodledo account to the list or saves the existing one, and
 * hides the window.
 */
package com.prilelia.desktop.controller

import app.content.UiUtils
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.TasksAccount
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.toodledo.ToodledoSync
import java.io.IOException
import java.net.URI
import java.util.Date
import javafx.application.Platform
import javafx.beans.value.ObservableValue
import org.apache.http.client.utils.URLEncodedUtils

/**
 * Watches the pages of the Toodledo login: when Toodledo redirects with the code of the authorization
 * (and the state the login was started with), fetches the tokens, stores the account and closes the window.
 */
class ToodledoLocationListener(private val controller: ToodledoBrowserLoginController) {

    operator fun invoke(observable: ObservableValue<out String>?, oldValue: String?, newValue: String?) {
        if (newValue == null || !newValue.contains("code=")) {
            return
        }
        // Query parameters become a map; a parameter given twice keeps its last value.
        val params = URLEncodedUtils.parse(URI.create(newValue), "utf-8").associate { it.name to it.value }
        val code = params["code"]
        // A missing code, or a state different from the one the login began with, ends the call
        // quietly.
        if (code == null || params["state"] != controller.state) {
            return
        }
        val account = controller.tasksAccount ?: controller.account
        Thread {
            try {
                val token = ToodledoSync.requestToken(code)
                val credentials = UiUtils<Any>()
                account.setOauth2accesstoken(token.accessToken, credentials)
                account.setOauth2refreshtoken(token.refreshToken, credentials)
                // Expiry is set ten seconds early: an expiresIn of 3600 gives a time 3590 seconds
                // from now.
                account.setOauth2expireson(Date(Date().time + (token.expiresIn - 10) * 1000L))
                Platform.runLater {
                    // A null tasksAccount means a new account, so it is named, typed, made visible
                    // and added; otherwise the existing one is saved.
                    if (controller.tasksAccount == null) {
                        account.setName("Toodledo")
                        account.setAccountType(TasksAccount.TasksAccountType.TOODLEDO)
                        account.setVisible(true)
                        controller.programSettings.db.networkService.accounts.items.add(account)
                    } else {
                        Database.getInstance().save(account)
                    }
                    controller.webview!!.scene.window.hide()
                }
            } catch (e: IOException) {
                DialogUtils.showError(e)
            }
        }.start()
    }
}
