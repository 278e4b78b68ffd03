package com.prilelia.desktop.network.google

import com.prilelia.android.ConvertTranslations
import com.prilelia.desktop.TestFx
import com.prilelia.desktop.controller.drive.GoogleDriveService
import com.prilelia.desktop.model.db.Attachment
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.network.StandIns
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.TestDatabase
import com.prilelia.desktop.view.day.DayViewSingleEvent
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.prilelia.stubs.GoogleDriveStub
import com.sun.javafx.scene.input.DragboardHelper
import com.sun.javafx.tk.TKClipboard
import com.sun.javafx.tk.Toolkit
import java.io.File
import java.lang.reflect.Proxy
import java.util.Date
import java.util.ResourceBundle
import javafx.application.Platform
import javafx.event.Event.fireEvent
import javafx.scene.Scene
import javafx.scene.control.ButtonType
import javafx.scene.control.DialogPane
import javafx.scene.input.ClipboardContent
import javafx.scene.input.DragEvent
import javafx.scene.input.Dragboard
import javafx.scene.input.TransferMode
import javafx.stage.Window
import org.apache.http.entity.ByteArrayEntity
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Tag
import org.junit.jupiter.api.Test

/** An attachment uploaded to the Drive of a Google account by GoogleDriveService, into its folder, against the stand-ins. */
@Tag("standins")
class GoogleDriveStandInTest {

    @AfterEach
    fun tearDown() {
        // Closes the shared database so the next test opens its own.
        Database.getInstance().close()
    }

    @Test
    fun uploadsAttachmentsIntoOneFolder() {
        val drive = StandIns.server.stub<GoogleDriveStub>()
        TestDatabase.open()
        val account = StandIns.googleAccount()
        val service = GoogleDriveService.getInstance(ConvertTranslations())

        val first = service.uploadAttachment(account, "agenda.txt", ByteArrayEntity("Agenda".toByteArray()), "text/plain", "Agenda", listOf("PrileLia"))
        val second = service.uploadAttachment(account, "minutes.txt", ByteArrayEntity("Minutes".toByteArray()), "text/plain", "Minutes", listOf("PrileLia"))

        val folder = drive.files.values.single { it.path("name").textValue() == "PrileLia" }
        assertEquals("application/vnd.google-apps.folder", folder.path("mimeType").textValue())
        for ((entity, text) in listOf(first to "Agenda", second to "Minutes")) {
            assertEquals(text, String(drive.contents[entity.fileId]!!))
            assertEquals(folder.path("id").textValue(), drive.files[entity.fileId]!!.path("parents")[0].textValue())
            assertEquals("text/plain", entity.mimeType)
        }
    }

    @Test
    fun aFileDroppedOnAnEventOfAGoogleCalendarIsUploadedAndAttached() {
        TestFx.start()
        val drive = StandIns.server.stub<GoogleDriveStub>()
        val db = TestDatabase.open()
        val bundle = ResourceBundle.getBundle("bundles.lang")
        // Clearing the cached instance makes getInstance build a manager over the database just
        // opened, not one left over from an earlier test.
        CalendarDataManager.instance = null
        val data = CalendarDataManager.getInstance(bundle, null)
        val account = StandIns.googleAccount()
        data.reloadAccounts()
        // A GOOGLE calendar of the Google account, so a file dropped on its event goes to that
        // account's Drive.
        val calendar = Calendar().apply { name = "Work"; fkAccount = account.pk; calendarType = Calendar.CalendarType.GOOGLE; accesslevel = Calendar.Accesslevel.OWNER; isSelected = true }
        data.addCalendar(calendar)
        val event = Event().apply { title = "Review"; fkCalendar = calendar.pk; startTime = Date(1_767_603_600_000L); endTime = Date(1_767_607_200_000L) }
        db.save(event)
        val file = File.createTempFile("minutes", ".txt").apply { deleteOnExit(); writeText("Minutes") }
        val actions = TestFx.noActions
        lateinit var view: DayViewSingleEvent
        lateinit var dragboard: Dragboard
        lateinit var over: DragEvent
        TestFx.onFxThread {
            // a drag from the desktop: a dragboard that carries the file
            val local = Toolkit.getToolkit().createLocalClipboard()
            // The proxy answers only getTransferModes itself, with every mode, so the view can
            // accept COPY on DRAG_OVER. All other calls go to the real local clipboard.
            dragboard = DragboardHelper.createDragboard(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(TKClipboard::class.java)) { _, m, a ->
                if (m.name == "getTransferModes") TransferMode.ANY.toSet() else m.invoke(local, *(a ?: arrayOf())) } as TKClipboard)
            dragboard.setContent(ClipboardContent().apply { putFiles(listOf(file)) })
            over = DragEvent(DragEvent.DRAG_OVER, dragboard, 0.0, 0.0, 0.0, 0.0, TransferMode.COPY, null, null, null)
            view = DayViewSingleEvent(actions, data, bundle, LayoutContext(bundle, data, actions))
            view.setEvent(event)
            Scene(view) // the confirmation is owned by the view's window
            fireEvent(view, over)
        }
        // The view must accept the file over an event of a Google calendar.
        assertTrue(over.isAccepted)

        // The drop is queued and not waited on, because it opens a confirmation dialog that the
        // loop below answers.
        Platform.runLater { fireEvent(view, DragEvent(DragEvent.DRAG_DROPPED, dragboard, 0.0, 0.0, 0.0, 0.0, TransferMode.COPY, null, null, null)) }
        var ok: DialogPane? = null
        var attachments = emptyList<Attachment>()
        // Polls every 100 ms for at most 20 s until the attachment is stored.
        val end = System.currentTimeMillis() + 20000
        while (attachments.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(100)
            // Looks for any open dialog pane on each turn and presses its OK button once one
            // shows.
            TestFx.onFxThread { ok = Window.getWindows().firstNotNullOfOrNull { it.scene?.root?.lookup(".dialog-pane") as DialogPane? } }
            // the question whether to attach the file to the event
            ok?.let { TestFx.onFxThread { (it.lookupButton(ButtonType.OK) as javafx.scene.control.Button).fire() } }
            attachments = db.selectWhereArgs(Attachment::class.java, "fkEvent=?", event.pk)
        }
        assertEquals(listOf(file.name), attachments.map { it.title })
        assertEquals("Minutes", String(drive.contents[attachments.single().fileId]!!))
    }
}
