package com.prilelia.desktop.network.calengooserver

import com.prilelia.desktop.TestFx
import com.prilelia.desktop.TestFx.onFxThread
import com.prilelia.desktop.controller.Controller
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.AccountManager
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.TemplateFolder
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.TemplatesManager
import com.prilelia.desktop.persistency.TestDatabase
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.net.ServerSocket
import java.net.URL
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.ResourceBundle
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * The local sync server as the Controller starts it: a visible local sync account turns it on (setAccounts), and the
 * Android app, with the account's password, reads the account's calendars over HTTPS from /account<pk> and from
 * /calendars, and the templates from /templates, the two addresses its discovery announces.
 */
class LocalSyncServerTest {

    @Test
    fun servesTheCalendarsAndTemplatesOfALocalSyncAccountToItsPasswordOnly() {
        val bundle = ResourceBundle.getBundle("bundles/lang")
        val data = TestDatabase.openCalendarData(bundle)

        val account = Account()
        account.name = "Phone"
        account.accountType = Account.AccountType.LOCAL_SYNC
        account.setPassword(null, "s3cret")
        account.isVisible = true
        AccountManager.getInstance(bundle).addAccount(account)
        // An empty FX task returns only after the FX thread has run the tasks queued before it,
        // including any that addAccount queued.
        onFxThread { }
        val calendar = Calendar()
        calendar.name = "Family"
        // The account's pk is assigned by addAccount, and the calendar is linked to it here.
        calendar.fkAccount = account.pk
        data.addCalendar(calendar)
        val folder = TemplateFolder()
        folder.name = "Work"
        Database.getInstance().save(folder)
        TemplatesManager.getInstance().reload()

        val server = LocalSyncServer(LayoutContext(bundle, data, null))
        // The socket is closed right after the free port is read. The port stays free only until
        // another process binds it.
        server.port = ServerSocket(0).use { it.localPort }
        // Cleared in finally, so later tests find no server on the Controller.
        Controller.localSyncServer = server
        // Called on the FX thread, as the Controller calls it. The visible LOCAL_SYNC account is
        // what must set enabled.
        onFxThread { server.setAccounts(data.getAccounts()) }
        try {
            assertTrue(server.enabled)
            // Both addresses must list the account's calendars.
            for (path in listOf("/account${account.pk}", "/calendars")) {
                val (status, body) = get("https://127.0.0.1:${server.port}$path?action=calendars", "s3cret")
                assertEquals(200, status)
                assertTrue(body.contains("\"name\":\"Family\""), body)
            }
            // With a wrong password the status is 401; get reads no body for any status other than
            // 200.
            assertEquals(401, get("https://127.0.0.1:${server.port}/account${account.pk}?action=calendars", "wrong").first)
            val templates = get("https://127.0.0.1:${server.port}/templates?syncToken=0", "s3cret").second
            assertTrue(templates.contains("\"name\":\"Work\""), templates)
            assertEquals(401, get("https://127.0.0.1:${server.port}/templates?syncToken=0", "wrong").first)
        } finally {
            // Runs in finally, so a failed assertion still leaves the server with no accounts.
            onFxThread { server.setAccounts(emptyList()) }
            Controller.localSyncServer = null
        }
    }

    /** A GET as the app sends it: HTTPS to the self-signed certificate, HTTP basic authentication. */
    private fun get(url: String, password: String): Pair<Int, String> {
        // Accepts any certificate chain, because the server's certificate is self-signed and would
        // fail the default checks.
        val trustAll = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
        }
        val ssl = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustAll), null) }
        val connection = URL(url).openConnection() as HttpsURLConnection
        connection.sslSocketFactory = ssl.socketFactory
        connection.setHostnameVerifier { _, _ -> true }
        connection.connectTimeout = 10000
        connection.readTimeout = 10000
        // Basic credentials are the Base64 of "user:password"; here the user is "app".
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("app:$password".toByteArray()))
        // responseCode does not throw for 401. inputStream does throw for error statuses, so it is
        // read only on 200.
        val status = connection.responseCode
        val body = if (status == 200) connection.inputStream.readBytes().toString(Charsets.UTF_8) else ""
        connection.disconnect()
        return status to body
    }
}
