package com.prilelia.desktop.network.microsoft

import app.content.UiUtils
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.prilelia.android.ConvertTranslations
import com.prilelia.common.exchange.json.GraphCheckListItem
import com.prilelia.desktop.TestFx
import com.prilelia.desktop.model.db.AccountManager
import com.prilelia.desktop.model.db.GTasksList
import com.prilelia.desktop.model.db.GTasksTask
import com.prilelia.desktop.network.StandIns
import com.prilelia.desktop.network.SyncType
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.TestDatabase
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.prilelia.stubs.GraphStub
import com.prilelia.stubs.MAPPER
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Tag
import org.junit.jupiter.api.Test
import java.util.ResourceBundle

/**
 * A Microsoft To Do account synced as the Sync > Tasks menu does it (TaskSyncManager.syncAccounts) against the stand-ins:
 * lists, tasks and checklist items come down, tasks and checklist items edited in the program go up, deletions hold.
 */
@Tag("standins")
class GraphToDoStandInTest {

    @AfterEach
    fun tearDown() {
        Database.getInstance().close()
        CalendarDataManager.instance = null // the next test starts with its own accounts
    }

    @Test
    fun listsTasksAndChecklistItemsSyncBothWays() {
        TestFx.start()
        val graph = StandIns.server.stub<GraphStub>()
        val listId = graph.lists.keys.first()
        val serverTaskId = graph.addTask(listId, MAPPER.readTree("""{"title":"Made on the server"}""") as ObjectNode).path("id").textValue()
        // The item goes straight into the stub's map for the new task; the !! fails if addTask
        // made no entry for that id.
        graph.checklistItems[serverTaskId]!!["step1"] = MAPPER.readTree("""{"id":"step1","displayName":"Step one","isChecked":false}""") as ObjectNode
        TestDatabase.open()
        val bundle = ResourceBundle.getBundle("bundles.lang")
        // Dropped so that getInstance builds a store on the database just opened.
        CalendarDataManager.instance = null
        val data = CalendarDataManager.getInstance(bundle, null)
        val context = LayoutContext(bundle, data, null)
        val tasks = data.networkService
        AccountManager.addGraphApiTasksAccount(StandIns.microsoftUser(), StandIns.microsoftToken(), context, null)
        // settle() lets what the sync hands to the FX thread land before anything is checked.
        fun sync() = tasks.syncAccounts(UiUtils<Any>(), true, ConvertTranslations(), null, context, SyncType.SYNC_MANUAL).also { TestFx.settle() }
        // The list is looked up again on each call, so it reflects what the last sync left;
        // single() fails on no "Tasks" list or two of them.
        fun local(): GTasksList = tasks.getTaskLists().single { it.name == "Tasks" } as GTasksList
        fun onServer() = graph.tasks[listId]!!.values.map { it.path("title").textValue() }.toSet()

        sync()
        val serverTask = local().get_tasks().single()
        assertEquals("Made on the server", serverTask.name)
        assertEquals(listOf("Step one"), serverTask.exchangeChecklistItemsAsObjects.map { it.displayName })

        // checked and added in the task editor (TaskEditView stores the items as JSON), a task added in the list
        val items = serverTask.exchangeChecklistItemsAsObjects.toList() + GraphCheckListItem().apply { displayName = "Step two" }
        // items[0] is the server's "Step one"; the added item carries no id yet.
        items[0].isChecked = true
        // The change counts only once it is written back to the JSON field; editing the parsed
        // objects alone is not saved.
        serverTask.exchangeChecklistItems = ObjectMapper().writeValueAsString(items)
        serverTask.setNeedsUpload(true)
        tasks.saveTask(serverTask)
        val added = GTasksTask()
        added.setName("Added in the list")
        added.setNeedsUpload(true)
        local().addTask(added)
        tasks.saveTask(added)
        sync()
        assertEquals(setOf("Made on the server", "Added in the list"), onServer())
        // Both the checked state of the old item and the new unchecked item must reach the server.
        assertEquals(mapOf("Step one" to true, "Step two" to false),
            graph.checklistItems[serverTaskId]!!.values.associate { it.path("displayName").textValue() to it.path("isChecked").booleanValue() })

        // deleted in the program; a list made on the server
        tasks.deleteTask(local().get_tasks().single { it.name == "Added in the list" })
        // The list is saved again after the deletion, as the CalDAV test does.
        tasks.saveTaskList(local())
        graph.addList("Groceries", "none")
        sync()
        assertEquals(setOf("Made on the server"), onServer())
        // The list made on the server must show up locally next to "Tasks".
        assertEquals(setOf("Tasks", "Groceries"), tasks.getTaskLists().map { it.name }.toSet())
    }
}
