package com.prilelia.desktop.controller

import com.prilelia.desktop.TestFx
import com.prilelia.desktop.controller.settings.SystemSSLTest
import com.prilelia.desktop.network.OAuthToken
import com.prilelia.desktop.network.StandIns
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.prilelia.stubs.GoogleOAuthStub
import javafx.application.Platform
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Tag
import org.junit.jupiter.api.Test
import java.net.InetAddress
import java.util.ResourceBundle
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * The browser sign-in of a Google account: the login window starts it by itself, the system browser (stubs/browser/xdg-open,
 * first on the PATH of the stand-ins' test JVM) follows the sign-in stand-in back to the program's loopback callback,
 * which answers with its page and hands the code on; the program gets the token and the address.
 */
@Tag("standins")
class GoogleSignInStandInTest {

    @Test
    fun signsInThroughTheBrowserAndTheLoopbackCallback() {
        val oauth = StandIns.server.stub<GoogleOAuthStub>()
        TestFx.start()
        val ready = CompletableFuture<Pair<OAuthToken, String>>()
        Platform.runLater {
            object : GoogleBrowserLoginController(LayoutContext(ResourceBundle.getBundle("bundles.lang"), null, null), null, null, null, null) {
                override fun onAccountReady(oauthToken: OAuthToken, emailaddress: String) {
                    ready.complete(oauthToken to emailaddress)
                }

                override fun getScope() = "email https://www.googleapis.com/auth/calendar"
            }
        }
        val (token, email) = ready.get(60, TimeUnit.SECONDS)
        assertEquals(oauth.email, email)
        assertEquals("Bearer", token.tokenType)
        assertEquals(3600, token.expiresIn)
    }

    /** Settings > System's "Google SSL Test" (SettingsSystem) shows the certificates of the connection, on the JavaFX thread. */
    @Test
    fun theGoogleSslTestShowsTheConnectionsCertificates() {
        StandIns.server
        TestFx.start()
        val shown = CompletableFuture<Pair<Boolean, String>>()
        lateinit var sslTest: SystemSSLTest
        TestFx.onFxThread { sslTest = SystemSSLTest() }
        sslTest.textProperty().addListener { _, _, text -> shown.complete(Platform.isFxApplicationThread() to text.substringBefore("\n")) }

        sslTest.checkSSLConnection(InetAddress.getByName("accounts.google.com"))

        assertEquals(true to "SSL connection:", shown.get(30, TimeUnit.SECONDS))
    }
}
