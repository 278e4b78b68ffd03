package com.prilelia.desktop.network.calengooserver

import com.prilelia.desktop.TestFx
import com.prilelia.desktop.controller.UpdateManager
import com.prilelia.desktop.network.PhoneDialer
import com.prilelia.desktop.network.StandIns
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.persistency.TestDatabase
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.prilelia.push.PushClient
import com.prilelia.stubs.AppServerStub
import com.prilelia.stubs.LicenseStub
import com.prilelia.stubs.PushServerStub
import java.net.ConnectException
import java.util.ResourceBundle
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javafx.application.Platform
import javafx.scene.Scene
import javafx.scene.control.DialogPane
import javafx.scene.layout.Pane
import javafx.stage.Stage
import javafx.stage.Window
import org.codehaus.jackson.JsonNode
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Tag
import org.junit.jupiter.api.Test

/** The vendor's services against their stand-ins: licence, connected phones, push, update check. */
@Tag("standins")
class VendorStandInTest {
    private val bundle = ResourceBundle.getBundle("bundles.lang")

    @BeforeEach
    fun setUp() {
        // Every test gets a freshly opened database, which tearDown closes.
        TestFx.start()
        TestDatabase.open()
    }

    @AfterEach
    fun tearDown() {
        Database.getInstance().close()
    }

    @Test
    fun licenceIsRefused() {
        val status = LicenseServerManager.fetchLicenseStatus()

        assertEquals(LicenseServerManager.LicenseState.NO_LICENSE, status.state)
        // The licence stub records each request; the last one must carry the cgsaccid property as
        // its userAccountID.
        assertEquals(PropertyUtils.getProperty("cgsaccid"), StandIns.server.stub<LicenseStub>().requests.last()["userAccountID"])
    }

    @Test
    fun contactsNumberIsCalledOnThePairedPhoneWhichIsThenRemoved() {
        val server = StandIns.server.stub<AppServerStub>()
        // The returned node holds the notificationID used below to look up what was sent to this
        // phone.
        val phone = server.register(PrileLiaServerApi.accountId, "Pixel", "ANDROID")!!

        TestFx.onFxThread { PhoneDialer.dial("+64 9 555 0100", LayoutContext(bundle, null, null)) }
        // single(): the dial must send exactly one notification to the phone.
        val sent = server.notifications[phone["notificationID"]]!!.single().path("data")
        assertEquals("call" to "+64 9 555 0100", sent.path("action").textValue() to sent.path("phonenumber").textValue())

        // After registerDevices is given the list filtered to "Pixel", the next download must list
        // no device.
        PrileLiaServerApi.registerDevices(PrileLiaServerApi.downloadConnectedDevices().filter { it.name == "Pixel" })
        assertEquals(emptyList<String>(), PrileLiaServerApi.downloadConnectedDevices().map { it.name })
    }

    @Test
    fun pushedFramesReachTheListener() {
        val push = StandIns.server.stub<PushServerStub>()
        val received = LinkedBlockingQueue<JsonNode>()
        // a first start that finds no server keeps no later one from connecting
        push.stop()
        // While the stub is stopped, the first start fails with ConnectException. The second start
        // below must still connect.
        assertThrows(ConnectException::class.java) { PushClient.startReceiving { received.add(it) } }
        push.start()
        PushClient.startReceiving { received.add(it) }
        try {
            val clientId = PropertyUtils.getProperty("syncquicksyncpushtoken")
            assertEquals(1, push.push("""{"action":"licenseupdated"}""", clientId))
            // poll returns null after 10 seconds, so a lost frame fails the assertion instead of
            // blocking the test.
            assertEquals("licenseupdated", received.poll(10, TimeUnit.SECONDS)?.path("action")?.textValue)
        } finally {
            // In finally, so the receiver is stopped even when an assertion fails.
            PushClient.stop()
        }
    }

    @Test
    fun updateCheckReadsTheServedVersion() {
        var message: String? = null
        TestFx.onFxThread {
            // The owner gets a scene, and the lookup below reads scene.root from every window.
            val owner = Stage().apply { scene = Scene(Pane()) }
            // Queued before the check runs. When it runs, exactly one open window must hold a
            // DialogPane; it reads that text and hides the window.
            Platform.runLater {
                val alert = Window.getWindows().map { it.scene.root }.filterIsInstance<DialogPane>().single()
                message = alert.contentText
                alert.scene.window.hide()
            }
            UpdateManager.getInstance(LayoutContext(bundle, null, null), owner).checkForUpdates(true, owner)
        }
        // message was set on the FX thread and is read only after onFxThread has returned.
        assertEquals(bundle.getString("noupdateavailablemessage"), message)
    }
}
