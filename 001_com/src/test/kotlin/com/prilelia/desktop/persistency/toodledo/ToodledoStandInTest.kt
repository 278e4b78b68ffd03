package com.prilelia.desktop.persistency.toodledo

import app.content.UiUtils
import com.prilelia.android.ConvertTranslations
import com.prilelia.desktop.TestFx
import com.prilelia.desktop.controller.ToodledoBrowserLoginController
import com.prilelia.desktop.model.db.GTasksList
import com.prilelia.desktop.model.db.GTasksTask
import com.prilelia.desktop.model.db.TasksAccount
import com.prilelia.desktop.network.StandIns
import com.prilelia.desktop.network.SyncType
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.TestDatabase
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.prilelia.stubs.MAPPER
import com.prilelia.stubs.ToodledoStub
import java.util.ResourceBundle
import javafx.collections.ListChangeListener
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Tag
import org.junit.jupiter.api.Test

/**
 * A Toodledo tasks account against the Toodledo stand-in: signed in through the in-program browser as Settings > Tasks
 * adds it, then its folders and tasks synced both ways as the Sync > Tasks menu does it (TaskSyncManager.syncAccounts).
 */
@Tag("standins")
class ToodledoStandInTest {

    private val stub = StandIns.server.stub<ToodledoStub>()
    private val bundle = ResourceBundle.getBundle("bundles.lang")

    @AfterEach
    fun tearDown() {
        Database.getInstance().close()
    }

    /**
     * Each call opens a new database and a new calendar store.
     */
    private fun open() = LayoutContext(bundle, TestDatabase.openCalendarData(bundle), null)

    @Test
    fun signsInThroughTheBrowserPage() {
        val context = open()
        val added = CompletableFuture<TasksAccount>()
        val accounts = context.db.networkService.accounts.items
        TestFx.onFxThread {
            // The future completes with the newest account on the first change to the list; the
            // listener is added on the FX thread, as the sign-in adds accounts there.
            accounts.addListener(ListChangeListener { added.complete(accounts.last()) })
            ToodledoBrowserLoginController(context, TasksAccount(), null, null, "", null)
        }
        // A TimeoutException here means the browser sign-in never added an account within 60 s.
        val account = added.get(60, TimeUnit.SECONDS)
        assertEquals(TasksAccount.TasksAccountType.TOODLEDO, account.accountType)
        ToodledoSync(account, UiUtils<Any>()).loadAccountInfo(false) // the token works
    }

    @Test
    fun foldersAndTasksSyncBothWays() {
        val context = open()
        val tasks = context.db.networkService
        // Toodledo folder ids are numbers; the task below is put in the folder by that id.
        val work = stub.addFolder("Work").path("id").asInt()
        stub.addTask(MAPPER.createObjectNode().put("title", "Made on Toodledo").put("folder", work))
        val account = TasksAccount() // as the sign-in leaves it, the access token not yet fetched
        // Only the refresh token is set, so the first sync has to fetch an access token itself.
        account.setOauth2refreshtoken(stub.newRefreshToken(), UiUtils<Any>())
        account.name = "Toodledo"
        account.accountType = TasksAccount.TasksAccountType.TOODLEDO
        account.isVisible = true
        // The account list belongs to the FX thread, so the account is added there.
        TestFx.onFxThread { tasks.accounts.items.add(account) }
        fun sync() = tasks.syncAccounts(UiUtils<Any>(), true, ConvertTranslations(), null, context, SyncType.SYNC_MANUAL).also { TestFx.settle() }
        fun list(name: String) = tasks.getTaskLists().single { it.name == name } as GTasksList
        // asLong() gives 0 when "completed" is missing, so a value above 0 means the task is
        // completed on the stub.
        fun onStub() = stub.tasks.values.associate { it.path("title").textValue() to it.path("completed").asLong() }

        sync()
        assertEquals(listOf("Made on Toodledo"), list("Work").get_tasks().map { it.name })

        // a new list (EditTaskListController), a task added in it, the downloaded task edited and completed
        val home = GTasksList()
        home.name = "Home"
        home.fkAccount = account.pk
        Database.getInstance().save(home)
        // The new list is saved and handed to the account's manager with no folder id yet; the
        // sync has to create the folder.
        account._tasksManager.addTaskList(home)
        val added = GTasksTask()
        added.setName("Added in the program")
        added.setNeedsUpload(true)
        home.addTask(added)
        tasks.saveTask(added)
        val edited = list("Work").get_tasks().single()
        edited.setName("Edited in the program")
        edited.setCompleted(true)
        edited.setNeedsUpload(true)
        tasks.saveTask(edited)
        sync()
        assertEquals(setOf("Work", "Home"), stub.folders.values.map { it.path("name").textValue() }.toSet())
        assertEquals(setOf("Edited in the program", "Added in the program"), onStub().keys)
        assertTrue(onStub()["Edited in the program"]!! > 0)
        // After the upload the list's identifier holds the new folder id, and the uploaded task
        // points at that folder.
        assertEquals(home.identifier, stub.tasks.values.single { it.path("title").textValue() == "Added in the program" }.path("folder").asText())

        tasks.deleteTask(list("Home").get_tasks().single())
        sync()
        assertEquals(setOf("Edited in the program"), onStub().keys)
        assertEquals(listOf("Edited in the program"), tasks.getTaskLists().flatMap { it.get_tasks() }.map { it.name })

        // the folder deleted on Toodledo; no list is left to be sent as a folder edit, nor the "-1" list of the tasks without folder
        stub.folders.remove(home.identifier!!.toInt())
        sync()
        assertEquals(setOf("Work", "Toodledo"), tasks.getTaskLists().map { it.name }.toSet())
        // No list may stay marked as modified, or it would be sent as a folder edit on the next
        // sync.
        assertEquals(emptyList<String>(), Database.getInstance().selectWhere(GTasksList::class.java, "modified=true", null).map { it.name })
    }
}
