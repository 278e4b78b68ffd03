package com.prilelia.desktop.controller

import com.prilelia.desktop.TestFx
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.TranslationConverter
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.AccountManager
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.TestDatabase
import com.prilelia.desktop.persistency.icsimport.ICSEventParser
import com.prilelia.desktop.view.modularlayout.LayoutContext
import javafx.application.Platform
import javafx.fxml.FXMLLoader
import javafx.scene.control.Button
import javafx.scene.control.DialogPane
import javafx.stage.Stage
import javafx.stage.Window
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.util.GregorianCalendar
import java.util.ResourceBundle
import java.util.TimeZone
import java.util.concurrent.CompletableFuture

/**
 * File > Import ICS as ICSImportController.onImport runs it (an ICSEventParser on the chosen file into a calendar)
 * and File > Export as export.fxml's ExportController writes its CSV; the calendar's Undo ICS import lists what a file added.
 */
class IcsImportExportTest {

    private val db = TestDatabase.open()
    private val bundle = ResourceBundle.getBundle("bundles.lang")
    private lateinit var data: CalendarDataManager
    private val calendar = Calendar()

    @BeforeEach
    fun setUp() {
        TestFx.start()
        CalendarDataManager.instance = null
        AccountManager.getInstance(bundle).reset()
        data = CalendarDataManager.getInstance(bundle, null)
        val account = Account()
        account.accountType = Account.AccountType.LOCAL_CALENDAR
        account.isVisible = true
        AccountManager.getInstance(bundle).addAccount(account)
        calendar.name = "Home"
        calendar.calendarType = Calendar.CalendarType.LOCAL
        calendar.isSelected = true
        calendar.fkAccount = account.pk
        data.addCalendar(calendar)
        data.reloadAccounts()
        data.reloadCalendarList(false)
    }

    @AfterEach
    fun tearDown() = Database.getInstance().close()

    private fun import(events: String): File {
        val file = File.createTempFile("import", ".ics")
        file.writeText("BEGIN:VCALENDAR\r\n${events}END:VCALENDAR\r\n")
        ICSEventParser(file.path, calendar, data, TranslationConverter(), false, false).parse(null)
        data.refresh()
        file.deleteOnExit()
        return file
    }

    @Test
    fun aMalformedLineInAnAlarmEndsTheImportWithTheFilesEvents() {
        // a content line without ':' (no value) inside an alarm
        import("BEGIN:VEVENT\r\nUID:one@test\r\nSUMMARY:Dentist\r\nDTSTART:20260105T090000Z\r\nDTEND:20260105T100000Z\r\n" +
                "BEGIN:VALARM\r\nACTION:DISPLAY\r\nTRIGGER:-PT15M\r\nX-BROKEN\r\nEND:VALARM\r\nEND:VEVENT\r\n" +
                "BEGIN:VEVENT\r\nUID:two@test\r\nSUMMARY:Holiday\r\nDTSTART;VALUE=DATE:20260110\r\nEND:VEVENT\r\n")
        assertEquals(listOf("Dentist", "Holiday"),
            db.selectWhereArgs(Event::class.java, "fkCalendar=?", calendar.pk).map { it.title }.sorted())
    }

    @Test
    fun undoIcsImportListsTheFilesEventsWithItsDeleteButtonInItsWindow() {
        val file = import("BEGIN:VEVENT\r\nUID:one@test\r\nSUMMARY:Dentist\r\nDTSTART:20260105T090000Z\r\nDTEND:20260105T100000Z\r\nEND:VEVENT\r\n" +
                "BEGIN:VEVENT\r\nUID:two@test\r\nSUMMARY:Holiday\r\nDTSTART;VALUE=DATE:20260110\r\nEND:VEVENT\r\n")
        lateinit var undo: UndoICSImportController
        TestFx.onFxThread {
            // the calendar's context menu opens it so; Select file then loads the file's events
            DialogUtils.openDialog(bundle.getString("undoimportics"), "/com/prilelia/desktop/controller/undoicsimport.fxml",
                LayoutContext(bundle, data, Controller().calendarActionsManager),
                { c: UndoICSImportController -> c.selectCalendar(calendar); undo = c }, false)
            undo.labelFile.text = file.path
            // also by title and time, which finds the events a second time
            undo.checkSearchTimeTitle.isSelected = true
            undo.onCheckSearchTimeTitleChanged(null)
        }
        var events = 0
        var buttonBottom = 0.0
        var windowHeight = 0.0
        val end = System.currentTimeMillis() + 5000
        do {
            Thread.sleep(100) // the window gets its new size from the windowing system
            TestFx.onFxThread {
                undo.vBoxEvents.scene.root.layout()
                events = undo.vBoxEvents.children.size
                buttonBottom = undo.buttonDelete.localToScene(undo.buttonDelete.boundsInLocal).maxY
                windowHeight = undo.buttonDelete.scene.height
            }
        } while (buttonBottom > windowHeight && System.currentTimeMillis() < end)
        TestFx.onFxThread { undo.buttonDelete.scene.window.hide() }
        assertEquals(2, events)
        assertTrue(buttonBottom <= windowHeight, "Delete from calendar at $buttonBottom, window $windowHeight high")
    }

    /** Hands the file to the main window, as PrileLia's start, or the local server for a second start, does; @return the import dialog's Import button. */
    private fun openImportDialog(file: File): Button {
        Controller.openFile = file.path
        TestFx.controller(bundle, data).handleOpenRequests()
        var import: Button? = null
        val end = System.currentTimeMillis() + 10000
        while (import == null && System.currentTimeMillis() < end) {
            TestFx.onFxThread { import = Window.getWindows().firstOrNull { (it as? Stage)?.title == bundle.getString("importics") }?.scene?.lookup("#buttonImport") as Button? }
        }
        return import!!
    }

    @Test
    fun anIcsFileTheProgramIsAskedToOpenIsImportedWithTheImportDialogsImportButton() {
        val file = File.createTempFile("open", ".ics").apply { deleteOnExit() }
        file.writeText("BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\nUID:one@test\r\nSUMMARY:Dentist\r\nDTSTART:20260105T090000Z\r\nDTEND:20260105T100000Z\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n")
        val import: Button? = openImportDialog(file)
        val end = System.currentTimeMillis() + 10000
        assertFalse(import!!.isDisable)
        TestFx.onFxThread { import!!.fire() }
        var importing = true
        while (importing && System.currentTimeMillis() < end + 10000) {
            Thread.sleep(100)
            // the dialog closes when the import is done
            TestFx.onFxThread { importing = import!!.scene.window.isShowing }
        }
        assertEquals(listOf("Dentist"), db.selectWhereArgs(Event::class.java, "fkCalendar=?", calendar.pk).map { it.title })
    }

    @Test
    fun aFileThatCannotBeReadClosesTheProgressAndShowsTheError() {
        val file = File.createTempFile("gone", ".ics")
        val import = openImportDialog(file)
        file.delete()
        TestFx.onFxThread { import.fire() }
        var error: String? = null
        var waiting = true
        val end = System.currentTimeMillis() + 10000
        while ((error == null || waiting) && System.currentTimeMillis() < end) {
            Thread.sleep(100)
            TestFx.onFxThread {
                error = Window.getWindows().map { it.scene.root }.filterIsInstance<DialogPane>().firstOrNull()?.contentText
                waiting = Window.getWindows().any { (it as? Stage)?.title == "Please wait" && it.isShowing }
            }
        }
        TestFx.onFxThread { Window.getWindows().toList().forEach { it.hide() } }
        assertFalse(waiting)
        assertTrue(error!!.contains(file.name), error)
    }

    @Test
    fun theCsvExportKeepsOneFieldPerColumnWhenTitleAndLocationHoldTheSeparator() {
        import("BEGIN:VEVENT\r\nUID:one@test\r\nSUMMARY:Dentist\\; Dr. Who\r\nLOCATION:Main St\\; 5\r\n" +
                "DTSTART:20260105T090000Z\r\nDTEND:20260105T100000Z\r\nEND:VEVENT\r\n")
        val csv = StringWriter()
        val loaded = CompletableFuture<ExportController>()
        Platform.runLater {
            val loader = FXMLLoader(javaClass.getResource("/com/prilelia/desktop/controller/export.fxml"), bundle)
            loader.load<Any>()
            loader.getController<ExportController>().setProgramSettings(LayoutContext(bundle, data, Controller().calendarActionsManager))
            loaded.complete(loader.getController())
        }
        val days = listOf(4, 6).map { GregorianCalendar(TimeZone.getTimeZone("Pacific/Auckland")).apply { clear(); set(2026, 0, it) }.time }
        loaded.get().createCSV(PrintWriter(csv), days[0], days[1])

        val rows = csv.toString().lines().filter { it.isNotEmpty() }.map { it.split(";") }
        assertEquals(listOf(10, 10), rows.map { it.size }, csv.toString())
        assertEquals(listOf("Dentist, Dr. Who", "Home", "Main St, 5"), rows[1].subList(5, 8))
    }
}
