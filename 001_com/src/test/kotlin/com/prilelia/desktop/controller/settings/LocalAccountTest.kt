package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.TestFx
import com.prilelia.desktop.controller.SetupController
import com.prilelia.desktop.foundation.FxThread
import com.prilelia.desktop.model.Downloadconfig
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.CalendarFolder
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.network.contacts.ContactManager
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.persistency.TestDatabase
import com.prilelia.desktop.view.CalendarTreeItem
import com.prilelia.desktop.view.calendars.CalendarContextMenuFactory
import com.prilelia.desktop.view.detail.DetailView
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.net.ServerSocket
import java.util.GregorianCalendar
import java.util.ResourceBundle
import javafx.application.Platform
import javafx.beans.property.SimpleObjectProperty
import javafx.event.ActionEvent
import javafx.fxml.FXMLLoader
import javafx.scene.control.Label
import javafx.scene.paint.Color
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Settings > Accounts > Add account > Local account, then the calendars list's "Add new calendar" on it and its check box. */
class LocalAccountTest {

    private val bundle = ResourceBundle.getBundle("bundles.lang")
    private val data = TestDatabase.openCalendarData(bundle)
    private val layout = LayoutContext(bundle, data, null)

    @AfterEach
    fun tearDown() = Database.getInstance().close()

    /** The local account and a calendar made in it, as TreeCalendarView makes it and CalendarSettingsController saves it. */
    private fun localCalendar(): Calendar {
        SettingsAccountsController.addLocalAccount(SettingsAccountsController().apply { this.bundle = this@LocalAccountTest.bundle }, layout, null)
        FxThread.runAndWait { } // the account is listed on the FX thread
        val calendar = Calendar().apply {
            fkAccount = data.accounts.single().pk
            name = "Home"
            calendarType = Calendar.CalendarType.LOCAL
            accesslevel = Calendar.Accesslevel.OWNER
            isSelected = true
            downloadconfig = Downloadconfig.DOWNLOAD_VISIBLE
        }
        data.updateCalendar(calendar)
        return calendar
    }

    /** An event from 9 to 10 on March 10, 2026 in the calendar, as the event editor saves it; @return that day. */
    private fun saveEventOn(calendar: Calendar, title: String): java.util.Date {
        val day = GregorianCalendar(data.timeZone).apply { clear(); set(2026, 2, 10) }
        data.saveEvent(Event().apply {
            fkCalendar = calendar.pk
            this.title = title
            startTime = (day.clone() as GregorianCalendar).apply { set(java.util.Calendar.HOUR_OF_DAY, 9) }.time
            endTime = (day.clone() as GregorianCalendar).apply { set(java.util.Calendar.HOUR_OF_DAY, 10) }.time
        })
        return day.time
    }

    @Test
    fun aLocalAccountIsVisibleWithTheCalendarAddedToIt() {
        localCalendar()
        assertEquals(listOf("Home"), data.visibleCalendars.map { it.name })
    }

    @Test
    fun hidingACalendarTakesItsEventsOutOfTheDay() {
        val calendar = localCalendar()
        val day = saveEventOn(calendar, "Dentist")
        assertEquals(listOf("Dentist"), data.getEventsForDay(day).map { it.title })

        FxThread.runAndWait { CalendarTreeItem(calendar, data.accounts.single(), layout).isSelected = false }
        assertEquals(emptyList<String>(), data.getEventsForDay(day).map { it.title })
    }

    /** A calendar in a folder, deleted in its context menu: it goes from the folder (also the one a restart reads), its events from the day at once. */
    @Test
    fun aDeletedCalendarGoesFromItsFolderAndItsEventsFromTheDay() {
        val calendar = localCalendar()
        ContactManager.setInstance(ContactManager(layout)) // as the main window's start does; deleting cleans up its caches
        data.addFolder(CalendarFolder().apply { name = "Folder"; addCalendar(calendar) })
        val day = saveEventOn(calendar, "Gym")
        assertEquals(listOf("Gym"), data.getEventsForDay(day).map { it.title }) // the day as a view has shown it
        Platform.runLater { CalendarContextMenuFactory(layout, null).createContextMenu(listOf(calendar)).items.single { it.text == bundle.getString("delete") }.fire() }
        TestFx.pressOk()
        assertEquals(emptySet<Int>(), Database.getInstance().selectWhere(CalendarFolder::class.java, "1=1", null).single().calendarPksSet)
        assertEquals(emptyList<String>(), data.getEventsForDay(day).map { it.title })
    }

    /** The setup wizard's design page with no account yet makes the Local account; New event writes into its calendar, whose name its details show. */
    @Test
    fun theWizardsLocalCalendarIsVisibleAndWritable() {
        data.calendars // loaded at the start, as the main window's views load them
        FxThread.runAndWait {
            val loader = FXMLLoader(SetupController::class.java.getResource("/com/prilelia/desktop/controller/setup.fxml"), bundle)
            loader.load<Any>()
            val setup = loader.getController<SetupController>()
            setup.setProgramSettings(layout)
            setup.visiblePane = SetupController.VisiblePane.DESIGN
            setup.onNext(ActionEvent())
        }
        assertEquals("Local", data.defaultEditCalendar?.name)
        assertEquals(listOf("Local"), data.getVisibleCalendars(true).map { it.name })

        val day = saveEventOn(data.defaultEditCalendar!!, "Dentist")
        var labels = emptyList<String?>()
        FxThread.runAndWait {
            val details = DetailView(data.getEventsForDay(day).single(), layout, SimpleObjectProperty(day), Color.GRAY, SimpleObjectProperty(day))
            labels = TestFx.nodes(details.vBoxEntries).filterIsInstance<Label>().map { it.text }
        }
        assertEquals("Local", labels[labels.indexOf(bundle.getString("calendar")) + 1])
    }

    /** The wizard's work in the background (the internet check, offline here through a proxy that refuses, and the Next button's delay) shows on the JavaFX thread. */
    @Test
    fun theWizardShowsItsBackgroundWorkOnTheFxThread() {
        try {
            PropertyUtils.setBooleanProperty("useproxy", true)
            PropertyUtils.setProperty("proxyhost", "127.0.0.1")
            PropertyUtils.setIntegerProperty("proxyport", ServerSocket(0).use { it.localPort })
            val offFxThread = ArrayList<String>()
            lateinit var setup: SetupController
            FxThread.runAndWait {
                val loader = FXMLLoader(SetupController::class.java.getResource("/com/prilelia/desktop/controller/setup.fxml"), bundle)
                loader.load<Any>()
                setup = loader.getController()
                assertFalse(setup.proxySetup.isVisible)
                assertTrue(setup.buttonNext.isDisable)
                setup.proxySetup.visibleProperty().addListener { _ -> if (!Platform.isFxApplicationThread()) offFxThread.add("proxy setup") }
                setup.buttonNext.disableProperty().addListener { _ -> if (!Platform.isFxApplicationThread()) offFxThread.add("next") }
            }
            val until = System.currentTimeMillis() + 30000
            while (!(setup.proxySetup.isVisible && !setup.buttonNext.isDisable) && System.currentTimeMillis() < until) Thread.sleep(100)
            assertTrue(setup.proxySetup.isVisible && !setup.buttonNext.isDisable)
            assertEquals(emptyList<String>(), offFxThread)
        } finally {
            PropertyUtils.setBooleanProperty("useproxy", false) // the settings' cache outlives this test's database
        }
    }
}
