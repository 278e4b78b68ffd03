package com.prilelia.desktop.controller

import com.prilelia.desktop.TestFx
import com.prilelia.desktop.foundation.LocaleResourceLoader
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.TestDatabase
import javafx.application.Platform
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import java.io.File
import java.util.Locale
import java.util.ResourceBundle
import java.util.concurrent.CompletableFuture

/** The main window's texts and its File > Print view. */
class MainWindowTest {

    @Test
    fun theMenusReadTheChosenLanguage() {
        // main.fxml's menus with the bundle PrileLia loads for the language setting Deutsch
        val bundle = ResourceBundle.getBundle("bundles.lang", Locale.GERMAN, LocaleResourceLoader())
        val fxml = javaClass.getResource("/com/prilelia/desktop/controller/main.fxml")!!.readText()
        // Collects each <Menu>'s %key in file order, so the expected list also fixes the menus'
        // order.
        val menus = Regex("<Menu [^>]*text=\"%(\\w+)\"").findAll(fxml).map { bundle.getString(it.groupValues[1]) }.toList()
        assertEquals(listOf("Datei", "Ansicht", "Synchronisieren", "Extras", "Hilfe"), menus)
    }

    @Test
    fun printViewWritesItsPageToTheDefaultPrinter() {
        TestFx.start()
        TestDatabase.open()
        // Cleared so getInstance below builds the data manager on the freshly opened database, not
        // one kept from an earlier test.
        CalendarDataManager.instance = null
        val bundle = ResourceBundle.getBundle("bundles.lang")
        // the stand-in printer of stubs/cups-pdf-printer.sh writes each job as a PDF into ~/PDF
        val pdfs = File(System.getProperty("user.home"), "PDF")
        // a file new or rewritten since the start (cups-pdf may reuse the name of a file an earlier run left)
        fun files() = pdfs.listFiles()?.associate { it.name to it.lastModified() } ?: emptyMap()
        val before = files()
        val printed = CompletableFuture<Unit>()
        // The Controller is built and printed from on the FX thread; the future carries back its
        // result or its error, so printed.get() fails instead of hanging.
        Platform.runLater {
            try {
                val controller = Controller()
                controller.resourceBundle = bundle
                controller.calendarData = CalendarDataManager.getInstance(bundle, controller.calendarActionsManager)
                printed.complete(controller.onPrint2(null))
            } catch (e: Throwable) {
                printed.completeExceptionally(e)
            }
        }
        printed.get()
        val end = System.currentTimeMillis() + 60000
        // The PDF is written after the job has left the program, so this waits up to 60 s for the
        // folder to change.
        while (files() == before && System.currentTimeMillis() < end) Thread.sleep(500)
        // Closed before the assertion, so a failed check still leaves the database closed.
        Database.getInstance().close()
        assertNotEquals(before, files())
    }
}
