package com.prilelia.desktop.controller

import com.prilelia.common.http.HttpHelper
import com.prilelia.desktop.TestFx
import com.prilelia.desktop.TestFx.onFxThread
import com.prilelia.desktop.persistency.TestDatabase
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.io.File
import java.util.ResourceBundle
import javafx.stage.Stage
import javafx.stage.Window
import okhttp3.HttpUrl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * A second start hands the file it was given to the running copy through the copy's local HTTP server (loopback
 * 53921), as PrileLia.openDatabase asks when the database is in use; the running copy opens its import dialog.
 */
class LocalHttpServerTest {

    /**
     * A second start finds the running copy only through this server, so the test stands the
     * server up as the running copy and opens the file the way a second start would.
     */
    @Test
    fun theRunningCopyOpensTheFileOfASecondStart() {
        val bundle = ResourceBundle.getBundle("bundles/lang")
        val data = TestDatabase.openCalendarData(bundle)
        val controller = TestFx.controller(bundle, data)
        // The server reaches the program through these statics, so they are set before it starts;
        // JavaFX needs a Stage to be made on the FX thread.
        Controller.controllerWindow = controller
        onFxThread { Controller.primaryStage = Stage() }
        LocalHttpServer(controller.calendarActionsManager, LayoutContext(bundle, data, controller.calendarActionsManager))

        val file = File.createTempFile("invitation", ".ics")
        file.writeText("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nEND:VCALENDAR\r\n")
        // addQueryParameter percent-encodes the path, so a path with spaces or '&' still arrives
        // as one parameter.
        val url = HttpUrl.parse("http://localhost:53921/?command=open")!!.newBuilder().addQueryParameter("openfile", file.path).build()
        assertEquals("OK", HttpHelper.fetchUrl(url.toString()))

        var importDialog: Stage? = null
        // The dialog opens after the answer, so this polls for up to 20 s and reads the window
        // list only on the FX thread.
        val until = System.currentTimeMillis() + 20000
        while (importDialog == null && System.currentTimeMillis() < until) {
            Thread.sleep(200)
            onFxThread {
                importDialog = Window.getWindows().filterIsInstance<Stage>().firstOrNull { it.title.orEmpty().contains(bundle.getString("importics")) }
            }
        }
        assertTrue(importDialog != null)
        // Closed so the dialog does not stay open for later tests in the same JVM.
        onFxThread { importDialog!!.close() }
    }
}
