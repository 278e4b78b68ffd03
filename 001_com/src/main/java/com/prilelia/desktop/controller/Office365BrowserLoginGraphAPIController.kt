/*
 * Variant of the Office 365 login for Microsoft Graph. It requests the user-read and task scopes
 * instead of EWS access. It reads the address from the Graph "me" endpoint rather than from a
 * mailbox. The authorize URL and token request are inherited unchanged from the parent controller.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.network.OAuthToken
import com.prilelia.desktop.view.modularlayout.LayoutContext
import javafx.application.Platform
import javafx.scene.control.Label
import javafx.scene.layout.Pane
import javafx.stage.Window
import okhttp3.OkHttpClient
import okhttp3.Request
import org.codehaus.jackson.map.ObjectMapper

abstract class Office365BrowserLoginGraphAPIController(layoutContext: LayoutContext?, callback: Runnable?, window: Window?,
                                          title: String?, pane: Pane?, loginhint: String?) : Office365BrowserLoginController(layoutContext, callback, window,
        title, pane, loginhint) {

    companion object {
        private fun setErrorText(label: Label?, e: Exception) {
            if (label == null) return
            label.text = e.localizedMessage
        }
    }

    abstract override fun onAccountReady(tokens: OAuthToken?, emailAddress: String?)

    final override fun getScope(): String {
        return "offline_access User.read Tasks.ReadWrite"
    }

    final override fun fetchEmailAddress(tokens: OAuthToken, label: Label?): String? {
        //Use the token to query the user's email address
        var emailAddress: String? = null
        try {
            val client = OkHttpClient()
            // The access token is sent as a Bearer header, and the call runs synchronously on the
            // calling thread.
            val request = Request.Builder().url("https://graph.microsoft.com/v1.0/me").addHeader("Authorization", "Bearer ${tokens.accessToken}").build()
            val response = client.newCall(request).execute()
            val mapper = ObjectMapper()
            val jsonData = response.body()?.string()
            // An empty body is parsed as an empty string instead of null.
            val jsonNode = mapper.readTree(jsonData ?: "")
            // userPrincipalName is taken as the email address.
            emailAddress = jsonNode["userPrincipalName"].textValue;
        } catch (e: Exception) {
            e.printStackTrace()
            e.printStackTrace()
            Platform.runLater { setErrorText(label, e) }
        }

        // Unlike the EWS version, failure yields an empty string rather than null.
        return emailAddress ?: ""
    }

}
