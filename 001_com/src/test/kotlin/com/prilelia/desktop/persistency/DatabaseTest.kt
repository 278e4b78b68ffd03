package com.prilelia.desktop.persistency

import com.prilelia.desktop.controller.SqlMigrations
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.AccountType
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.model.db.Reminder
import com.prilelia.desktop.model.db.mails.MailMessage
import org.apache.derby.jdbc.EmbeddedDataSource
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.util.Collections
import java.util.Date
import java.util.GregorianCalendar
import java.util.TimeZone

class DatabaseTest {

    private val name = "memory:prilelia" + System.nanoTime()
    private val db = Database.getInstance()

    /** Opens the database as PrileLia.openDatabase does for a new one. */
    private fun open(create: Boolean) {
        val ds = EmbeddedDataSource()
        ds.databaseName = name
        ds.user = "sa"
        ds.password = "CGDesktopDB"
        ds.createDatabase = "create"
        ds.connectionAttributes = "territory=en"
        db.connect(ds)
        if (create) {
            SqlMigrations.migrate(ds, 0)
            db.execute("INSERT INTO DbProperty(name,value) VALUES('DBVERSION', '" + SqlMigrations.latestVersion + "')", Collections.emptyList<Any>())
        }
        db.calendar = GregorianCalendar(TimeZone.getTimeZone("UTC"))
        PropertyUtils.clearCache()
    }

    @BeforeEach
    fun setUp() = open(true)

    @AfterEach
    fun tearDown() = db.close3()

    @Test
    fun storesReadsUpdatesAndDeletesTheProgramsData() {
        assertEquals(SqlMigrations.latestVersion.toString(), db.queryString("SELECT value FROM DbProperty WHERE name='DBVERSION'"))

        val account = Account()
        account.name = "Work"
        account.accountType = AccountType.MAC_CALENDAR
        db.save(account)
        val calendar = Calendar()
        calendar.name = "Team"
        calendar.fkAccount = account.pk
        db.save(calendar)
        val start = Date(1_700_000_000_000L)
        val event = Event()
        event.title = "Meeting"
        event.fkCalendar = calendar.pk
        event.startTime = start
        event.endTime = Date(start.time + 3_600_000L)
        db.save(event)
        val reminder = Reminder()
        reminder.fkEvent = event.pk
        reminder.minutes = 15
        db.save(reminder)

        val readAccount = db.selectFirst(Account::class.java, "accountType=?", listOf(AccountType.MAC_CALENDAR.ordinal))!!
        assertEquals(listOf(account.pk, "Work", AccountType.MAC_CALENDAR), listOf(readAccount.pk, readAccount.name, readAccount.accountType))
        val readCalendar = db.selectWhere(Calendar::class.java, "1=1", null).single()
        assertEquals(listOf(calendar.pk, "Team", account.pk), listOf(readCalendar.pk, readCalendar.name, readCalendar.fkAccount))
        val readEvent = db.findByPk(event.pk, Event::class.java)!!
        assertEquals(listOf("Meeting", calendar.pk, start), listOf(readEvent.title, readEvent.fkCalendar, readEvent.startTime))
        assertEquals(listOf(15), db.selectWhere(Reminder::class.java, "fkEvent=" + event.pk, null).map { it.minutes })

        readCalendar.name = "Team B"
        db.save(readCalendar)
        assertEquals(listOf("Team B"), db.selectWhere(Calendar::class.java, "1=1", null).map { it.name })

        db.deleteEntity(readEvent)
        db.deleteWhereArgs("fkEvent=?", Reminder::class.java, event.pk.toString())
        assertNull(db.findByPk(event.pk, Event::class.java))
        assertEquals(0, db.queryInt("SELECT COUNT(*) FROM Reminder"))

        PropertyUtils.setProperty("dbTimezone", "Europe/Berlin")
        db.close3()
        open(false)
        assertEquals("Europe/Berlin", PropertyUtils.getProperty("dbTimezone"))
    }

    @Test
    fun savesOnlyThePersistentColumnsAndNotTheSkippedOnes() {
        val message = MailMessage()
        message.subject = "Hello"
        message.wasLoadedWithoutBody()
        db.save(message)
        db.execute("UPDATE MailMessage SET bodyPlain='stored' WHERE pk=?", listOf(message.pk))

        message.subject = "Changed"
        db.save(message)
        assertEquals(listOf("Changed", "stored"), db.rawQuery("SELECT subject, bodyPlain FROM MailMessage", null).single().toList())
        message.bodyPlain = "new"
        db.save(message)
        assertEquals("new", db.queryString("SELECT bodyPlain FROM MailMessage"))
        val columns = Database.columnList(MailMessage::class.java, setOf("bodyHtml", "bodyPlain")).split(", ")
        assertEquals(listOf("pk", "subject"), columns.filter { it == "pk" || it == "subject" || it.startsWith("body") || it.startsWith("_") })
    }

    @Test
    fun aTransactionIsRolledBackWhenItsCodeFailsAndItsCallsUseItsConnection() {
        assertThrows(IllegalStateException::class.java) {
            db.runInTransaction {
                val calendar = Calendar()
                calendar.name = "Lost"
                db.save(calendar)
                assertEquals(1, db.queryInt("SELECT COUNT(*) FROM Calendar"))
                throw IllegalStateException()
            }
        }
        assertEquals(0, db.queryInt("SELECT COUNT(*) FROM Calendar"))

        val kept = Calendar()
        kept.name = "Kept"
        db.runTransaction { db.save(kept) }
        val copy = Calendar()
        copy.pk = kept.pk + 10
        copy.name = "Imported"
        db.replace(copy)
        db.replace(copy)
        assertEquals(listOf("Kept", "Imported"), db.selectWhere(Calendar::class.java, "1=1 ORDER BY pk", null).map { it.name })
        assertNotEquals(0, kept.pk)
    }
}
