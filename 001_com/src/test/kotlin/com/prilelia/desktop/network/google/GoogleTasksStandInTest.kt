package com.prilelia.desktop.network.google

import app.content.UiUtils
import com.fasterxml.jackson.databind.node.ObjectNode
import com.prilelia.android.ConvertTranslations
import com.prilelia.desktop.TestFx
import com.prilelia.desktop.foundation.FxThread
import com.prilelia.desktop.model.db.GTasksList
import com.prilelia.desktop.model.db.GTasksTask
import com.prilelia.desktop.model.db.TasksAccount
import com.prilelia.desktop.network.StandIns
import com.prilelia.desktop.network.SyncType
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.TestDatabase
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.prilelia.desktop.view.tasks.TaskEditView
import com.prilelia.desktop.view.tasks.TaskListComboBox
import com.prilelia.stubs.GoogleOAuthStub
import com.prilelia.stubs.GoogleTasksStub
import com.prilelia.stubs.MAPPER
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Tag
import org.junit.jupiter.api.Test
import java.util.Date
import java.util.ResourceBundle

/** A Google account's task lists and tasks synced both ways by TaskSyncManager.syncAccounts (Sync > Tasks) against the stand-ins. */
@Tag("standins")
class GoogleTasksStandInTest {

    @AfterEach
    fun tearDown() {
        // Closes the shared database so the next test opens its own.
        Database.getInstance().close()
    }

    @Test
    fun listsAndTasksSyncBothWays() {
        TestFx.start()
        val oauth = StandIns.server.stub<GoogleOAuthStub>()
        val stub = StandIns.server.stub<GoogleTasksStub>()
        val shopping = stub.addList("Shopping")
        stub.addTask(shopping.path("id").textValue(), MAPPER.readTree("""{"title":"Milk"}""") as ObjectNode)
        TestDatabase.open()
        val bundle = ResourceBundle.getBundle("bundles.lang")
        val data = CalendarDataManager.getInstance(bundle, null)
        val context = LayoutContext(bundle, data, null)
        // The empty runAndWait lets FX-thread work queued while the manager was built run before
        // the account is added.
        val tasks = data.networkService.also { FxThread.runAndWait { } }
        // as GoogleMultiLoginController.saveAccount adds the tasks account of a Google sign-in
        val account = TasksAccount()
        account.username = oauth.email
        account.name = oauth.email
        account.setOauth2accesstoken(oauth.newAccessToken(), UiUtils<String>())
        // 3_600_000 ms is one hour, so the access token is still valid throughout the test.
        account.oauth2expireson = Date(System.currentTimeMillis() + 3_600_000)
        account.setOauth2refreshtoken(oauth.newRefreshToken(), UiUtils<String>())
        account.oauth2tokentype = "Bearer"
        account.accountType = TasksAccount.TasksAccountType.GOOGLE_TASKS_NEW
        tasks.accounts.items.add(account)
        // Each sync is followed by TestFx.settle so the assertions see the updates it queued on
        // the FX thread.
        fun sync() = tasks.syncAccounts(UiUtils<Any>(), true, ConvertTranslations(), null, context, SyncType.SYNC_MANUAL).also { TestFx.settle() }
        fun local(name: String) = tasks.getTaskLists().single { it.name == name } as GTasksList

        sync()
        assertEquals(setOf("My Tasks", "Shopping"), tasks.getTaskLists().map { it.name }.toSet())
        assertEquals(listOf("Milk"), local("Shopping").get_tasks().map { it.name })

        // a list made in the list dialog (EditTaskListController), a task added to it (CalendarActionsImpl.addTask)
        val work = GTasksList()
        work.name = "Work"
        work.fkAccount = account.pk
        // The list is saved first so it has a pk before addTaskList and before its task refers to
        // it.
        Database.getInstance().save(work)
        tasks.addTaskList(work)
        val report = GTasksTask()
        report.setName("Write the report")
        report.setNeedsUpload(true)
        local("Work").addTask(report)
        tasks.saveTask(report)
        sync()
        val workOnStub = stub.lists.values.single { it.path("title").textValue() == "Work" }
        assertEquals(listOf("Write the report"), stub.tasks[workOnStub.path("id").textValue()]!!.map { it.path("title").textValue() })

        // New task (CalendarActionsImpl.newTask stores it with its due date), its list changed in the task editor before Save (TaskEditView.onSave)
        val plumber = GTasksTask()
        plumber.setName("Call plumber")
        plumber.setFkTasksList(local("Shopping").pk, local("Shopping"))
        plumber.setDueDate(Date())
        val actions = TestFx.noActions
        FxThread.runAndWait {
            val editor = TaskEditView(plumber, LayoutContext(bundle, data, actions), null)
            TestFx.nodes(editor).filterIsInstance<TaskListComboBox>().single().value = local("Work")
            editor.onSave()
        }
        sync()
        // "1=1" selects every stored task, so a copy left behind by the list change would be
        // counted too.
        assertEquals(1, Database.getInstance().selectWhere(GTasksTask::class.java, "1=1", null).count { it.name == "Call plumber" })
        assertEquals(listOf("Work"), stub.tasks.filterValues { list -> list.any { it.path("title").textValue() == "Call plumber" && !it.path("deleted").asBoolean() } }
            .keys.map { stub.lists[it]!!.path("title").textValue() })

        // Delete (CalendarActionsImpl.deleteTask) of a task never uploaded sends nothing; of one uploaded, deletes it there
        val sweep = GTasksTask()
        sweep.setName("Sweep floor")
        sweep.setNeedsUpload(true)
        local("Work").addTask(sweep)
        tasks.saveTask(sweep)
        tasks.deleteTask(sweep)
        tasks.deleteTask(local("Work").get_tasks().single { it.name == "Write the report" } as GTasksTask)
        sync()
        assertEquals(setOf("Milk", "Call plumber"), stub.tasks.values.flatten().filter { !it.path("deleted").asBoolean() }.map { it.path("title").textValue() }.toSet())
        assertEquals(setOf("Milk", "Call plumber"), tasks.getTaskLists().flatMap { it.get_tasks() }.map { it.name }.toSet())
    }
}
