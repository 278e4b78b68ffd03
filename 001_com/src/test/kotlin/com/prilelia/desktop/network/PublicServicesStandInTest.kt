package com.prilelia.desktop.network

import com.prilelia.desktop.TestFx
import com.prilelia.desktop.controller.IMAPLoginEmailPasswordController
import com.prilelia.desktop.controller.QuickAddDialog
import com.prilelia.desktop.controller.settings.SettingsListViewHolidays
import com.prilelia.desktop.controller.settings.SettingsListViewIcons
import com.prilelia.desktop.controller.settings.SettingsListViewWeather
import com.prilelia.desktop.foundation.CalendarActionsManager
import com.prilelia.desktop.model.db.CachedWeblinkImage
import com.prilelia.desktop.model.WeatherEventSync
import com.prilelia.desktop.model.WeblinkImageCache
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.network.contacts.ContactManager
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.persistency.TestDatabase
import com.prilelia.desktop.view.edit.LocationSearchDialog
import com.prilelia.desktop.view.modularlayout.LayoutContext
import javafx.event.ActionEvent
import javafx.scene.Scene
import javafx.scene.control.Button
import javafx.scene.control.ListView
import javafx.scene.control.PasswordField
import javafx.scene.control.TextField
import javafx.scene.control.TreeView
import javafx.scene.layout.VBox
import javafx.scene.text.Text
import javafx.stage.Stage
import javafx.stage.Window
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Tag
import org.junit.jupiter.api.Test
import java.lang.reflect.Proxy
import java.time.LocalDate
import java.time.ZonedDateTime
import java.util.Date
import java.util.ResourceBundle

/** The small public services (weather, holidays, quick add, location search, mail autoconfig, icons) as their pages and dialogs use them, against the stand-ins. */
@Tag("standins")
class PublicServicesStandInTest {

    private val bundle = ResourceBundle.getBundle("bundles.lang")

    private lateinit var data: CalendarDataManager

    private fun open(): Database {
        StandIns.server
        data = TestDatabase.openCalendarData(bundle)
        return Database.getInstance()
    }

    /** Polls [get] until it gives a value (20 s at most). */
    private fun <T> awaitValue(get: () -> T?): T {
        repeat(200) { get()?.let { return it }; Thread.sleep(100) }
        error("timed out")
    }

    @AfterEach
    fun tearDown() {
        Database.getInstance().close()
    }

    @Test
    fun weatherPageFindsACityAndTheDaysGetItsForecast() {
        open()
        var cityAfterTheClick: String? = null
        TestFx.onFxThread {
            val page = SettingsListViewWeather(bundle, data)
            Scene(page).root.applyCss() // the settings pane's rows are in a scroll pane
            (page.lookup(".text-field") as TextField).text = "Berl"
            (page.lookupAll(".button").first { (it as Button).text == bundle.getString("search") } as Button).fire()
            cityAfterTheClick = PropertyUtils.getProperty("weathercity")
        }
        assertEquals(null, cityAfterTheClick, "the search runs in the background, the window goes on")
        awaitValue { PropertyUtils.getProperty("weathercity") }
        TestFx.onFxThread {} // the city is chosen on the JavaFX thread
        assertEquals("Berlin" to "2950159", PropertyUtils.getProperty("weathercity") to PropertyUtils.getProperty("weathercityid"))
        val today = WeatherEventSync.findWeatherForDate(Date())!!
        assertTrue(today.min < today.max && today.description.isNotEmpty() && today.icon.startsWith("http://openweathermap.org/img/w/"))
        assertTrue(WeatherEventSync.findWeatherForDate(Date(System.currentTimeMillis() + 15 * 86_400_000L)) != null)
    }

    @Test
    fun holidaysPageListsTheCalendarsAndATickedOneIsSubscribed() {
        val db = open()
        if (ContactManager.getInstance() == null) ContactManager.setInstance(ContactManager(LayoutContext(bundle, data, null)))
        val actions = TestFx.controller(bundle, data).calendarActionsManager
        lateinit var page: SettingsListViewHolidays
        TestFx.onFxThread { page = SettingsListViewHolidays(bundle, LayoutContext(bundle, data, actions)) }
        page.viewWillAppear()
        @Suppress("UNCHECKED_CAST") val tree = page.children[0] as TreeView<GoogleCredentials>
        val groups = awaitValue { tree.root?.children?.takeIf { it.size == 2 } }
        assertEquals(listOf("Europe", "North America"), groups.map { it.value.label })
        val germany = groups[0].children.first { it.value.label == "Holidays in Germany" }.value

        actions.subscribeIcs(germany.url!!) // as ticking its check box does
        val calendar = db.selectFirst(Calendar::class.java, "idurl=?", listOf(germany.url))!!
        assertTrue("Christmas Day" in db.selectWhereArgs(Event::class.java, "fkCalendar=?", calendar.pk).map { it.title })
    }

    @Test
    fun quickAddCreatesEventsWithTheTitlePlaceAndTimeOfTheText() {
        open()
        val created = ArrayList<NewEventData>()
        val actions = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CalendarActionsManager::class.java)) { _, method, args ->
            if (method.name == "createEvent") created.add(args[1] as NewEventData); null } as CalendarActionsManager
        for (text in listOf("Lunch with Anna at Cafe Luna tomorrow at 12:30", "Dinner at Pizza Roma on March 5 2027 at 7pm")) {
            val dialog = QuickAddDialog()
            dialog.setProgramSettings(LayoutContext(bundle, data, actions))
            dialog.tfText = TextField(text)
            dialog.onOK(ActionEvent())
        }
        val zone = data.timeZone.toZoneId()
        assertEquals(listOf(
            Triple("Lunch with Anna", "Cafe Luna", LocalDate.now(zone).plusDays(1).atTime(12, 30).atZone(zone)),
            Triple("Dinner", "Pizza Roma", ZonedDateTime.of(2027, 3, 5, 19, 0, 0, 0, zone))),
            created.map { Triple(it.title, it.location, it.startDate.toInstant().atZone(zone)) })
    }

    @Test
    fun locationSearchFindsAPlace() {
        open()
        val dialog = LocationSearchDialog()
        dialog.tfSearch = TextField()
        dialog.buttonSearch = Button()
        dialog.textPleaseWait = Text()
        dialog.textSearchPerformed = Text()
        dialog.textPrivacyPolicy = Text()
        dialog.listViewResults = ListView()
        dialog.setProgramSettings(LayoutContext(bundle, data, null))
        TestFx.onFxThread { dialog.initialize(null, null) }
        awaitValue { dialog.tfSearch.takeUnless { it.isDisable } }
        dialog.tfSearch.text = "cafe luna"
        dialog.onSearch()
        val found = awaitValue { dialog.listViewResults.items.takeIf { it.isNotEmpty() } }
        assertEquals(listOf("Cafe Luna, Friedrichstraße 12, 10117 Berlin, Germany" to "cafe"), found.map { it.name to it.type })
    }

    @Test
    fun imapDialogFillsTheServersOfTheDomainByAutoconfig() {
        open()
        val dialog = IMAPLoginEmailPasswordController()
        val account = MailAccount()
        TestFx.onFxThread {
            dialog.textFieldName = TextField("Anna")
            dialog.textFieldEmailAddress = TextField("anna@stubmail.example")
            dialog.textFieldPassword = PasswordField()
            Stage().scene = Scene(VBox(dialog.textFieldName, dialog.textFieldEmailAddress, dialog.textFieldPassword))
            dialog.mailAccount = account
            dialog.onAutoConfig()
        }
        // then it opens the IMAP login dialog with the account
        val login = awaitValue { Window.getWindows().firstOrNull { it.isShowing } }
        TestFx.onFxThread { login.hide() }
        assertEquals(listOf("anna", "mail.stubmail.example", 3143, "anna", "mail.stubmail.example", 3025),
            listOf(account.username, account.imapHost, account.imapPort, account.smtpUsername, account.smtpHost, account.smtpPort))
    }

    @Test
    fun iconsPageDownloadsAnIconSet() {
        val db = open()
        WeblinkImageCache.getInstance().reload()
        TestFx.onFxThread {
            val page = SettingsListViewIcons(bundle, data)
            Scene(page).root.applyCss()
            (page.lookupAll(".button").first { "famfamfam" in (it as Button).text } as Button).fire()
        }
        val icons = awaitValue { db.selectWhere(CachedWeblinkImage::class.java, "1=1", null).takeIf { it.size == 6 } }
        assertEquals(6, icons.count { it.image.isNotEmpty() && it.url.startsWith("http://www.app.example/icons/") })
    }
}
