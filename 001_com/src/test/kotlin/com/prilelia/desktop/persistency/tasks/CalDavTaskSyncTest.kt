package com.prilelia.desktop.persistency.tasks

import app.content.UiUtils
import com.prilelia.android.ConvertTranslations
import com.prilelia.desktop.Radicale
import com.prilelia.desktop.TestFx
import com.prilelia.desktop.controller.SetupCalDAVAccountController.AccountOptions
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.model.db.AccountManager
import com.prilelia.desktop.model.db.GTasksList
import com.prilelia.desktop.model.db.GTasksTask
import com.prilelia.desktop.model.db.TasksAccount
import com.prilelia.desktop.network.SyncType
import com.prilelia.desktop.network.tasks.CalDavClient
import com.prilelia.desktop.network.tasks.TasksXmlHandler
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.TestDatabase
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.io.StringReader
import java.util.ResourceBundle
import java.util.TimeZone
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.xml.sax.InputSource

/**
 * The tasks of a CalDAV account, synced as the Sync > Tasks menu does it (TaskSyncManager.syncAccounts), against
 * Radicale: server tasks come down with their due date, a task added in the list goes up, deletions on either side hold.
 */
class CalDavTaskSyncTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own Radicale, closed in
     * tearDown.
     */
    private val radicale = Radicale()

    @AfterEach
    fun tearDown() {
        radicale.close()
        Database.getInstance().close()
    }

    @Test
    fun tasksSyncBothWays() {
        TestFx.start()
        TestDatabase.open()
        val bundle = ResourceBundle.getBundle("bundles.lang")
        val data = CalendarDataManager.getInstance(bundle, null)
        val context = LayoutContext(bundle, data, null)
        val tasks = data.networkService
        // as the CalDAV account dialog adds it
        AccountManager.addCalDAVTasksAccount("test", "test", radicale.url + "test/", 1, context, false, AccountOptions.CALDAV)
        fun sync() = tasks.syncAccounts(UiUtils<Any>(), true, ConvertTranslations(), null, context, SyncType.SYNC_MANUAL).also { TestFx.settle() }
        // The account is expected to have exactly one list, the server's tasks collection.
        fun local(): GTasksList = tasks.getTaskLists().single() as GTasksList
        // The GET returns the whole collection as text; the checks below only search it for
        // iCalendar lines.
        fun onServer() = radicale.request("GET", "test/tasks/").second

        // iCalendar lines end in CRLF. DUE is a date with no time (2027-03-15), so whatever the
        // label format, it shows the day 15.
        radicale.request("PUT", "test/tasks/server.ics", "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:test\r\nBEGIN:VTODO\r\nUID:server\r\n" +
            "SUMMARY:Made on the server\r\nDUE;VALUE=DATE:20270315\r\nEND:VTODO\r\nEND:VCALENDAR\r\n")
        sync()
        val serverTask = local().get_tasks().single()
        assertEquals("Made on the server", serverTask.name)
        // Only the day is checked, as the rest of the label depends on the locale; the label
        // itself is the failure message.
        assertTrue(serverTask.getDueDateLabel(data)!!.contains("15"), serverTask.getDueDateLabel(data))

        // added in the list (CalendarActionsImpl.addTask) or saved from the editor
        val added = GTasksTask()
        added.setName("Added in the list")
        added.setNeedsUpload(true)
        local().addTask(added)
        tasks.saveTask(added)
        sync()
        // The task added locally must be on the server and stay in the list, without being
        // downloaded a second time.
        assertTrue(onServer().contains("SUMMARY:Added in the list"), onServer())
        assertEquals(setOf("Made on the server", "Added in the list"), local().get_tasks().map { it.name }.toSet())

        // deleted in the program, then on the server: both stay deleted
        tasks.deleteTask(local().get_tasks().single { it.name == "Made on the server" })
        tasks.saveTaskList(local()) // as the update that CalendarActionsImpl.deleteTask sends reloads the list
        sync()
        // The local deletion must reach the server, not be undone by the server's copy.
        assertTrue(!onServer().contains("Made on the server"), onServer())
        // The one task left is "Added in the list"; deleting it at its own URL on the server must
        // remove it locally on the next sync.
        radicale.request("DELETE", local().get_tasks().single().url!!)
        sync()
        assertEquals(emptyList<String>(), local().get_tasks().map { it.name })
        assertTrue(!onServer().contains("BEGIN:VTODO"), onServer())
    }

    /**
     * Other servers than Radicale list an item without calendar-data in the reply to the sync's calendar-query REPORT
     * (here one that is gone, 404): the tasks read from the reply, as CalDavTaskSync.loadAllTasks parses it, are the
     * listed task alone, at its own href.
     */
    @Test
    fun aResponseWithoutCalendarDataGivesNoTask() {
        TestFx.start()
        TestDatabase.open()
        val data = CalendarDataManager.getInstance(ResourceBundle.getBundle("bundles.lang"), null)
        // The second response has no propstat and no calendar-data, only a 404 status.
        val reply = "<?xml version=\"1.0\" encoding=\"utf-8\"?><d:multistatus xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\">" +
            "<d:response><d:href>/test/tasks/server.ics</d:href><d:propstat><d:prop><d:getetag>\"1\"</d:getetag><c:calendar-data>" +
            "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:test\r\nBEGIN:VTODO\r\nUID:server\r\nSUMMARY:Made on the server\r\nEND:VTODO\r\nEND:VCALENDAR\r\n" +
            "</c:calendar-data></d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>" +
            "<d:response><d:href>/test/tasks/gone.ics</d:href><d:status>HTTP/1.1 404 Not Found</d:status></d:response></d:multistatus>"

        val remoteTasks = ArrayList<GTasksTask>()
        // The client is only handed to the parser here; nothing is requested from Radicale.
        val client = CalDavClient("test", "test", radicale.url + "test/", TasksAccount.TasksAccountSubType.NONE, false, data)
        Utils.newSaxParser().parse(InputSource(StringReader(reply)), TasksXmlHandler(client, StringBuilder(), remoteTasks, TimeZone.getDefault()))

        // The 404 item adds no task and does not take the href of the task before it.
        assertEquals(listOf("Made on the server" to "/test/tasks/server.ics"), remoteTasks.map { it.name to it.url })
    }
}
