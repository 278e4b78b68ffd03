package com.prilelia.desktop.network

import app.content.UiUtils
import com.prilelia.desktop.TestFx
import com.prilelia.desktop.controller.AppUtils
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.FxThread
import com.prilelia.desktop.model.db.GTasksList
import com.prilelia.desktop.model.db.GTasksTask
import com.prilelia.desktop.model.db.NodeColorBinding
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.TestDatabase
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.prilelia.desktop.view.tasks.ModuleTaskView
import com.prilelia.desktop.view.tasks.TaskListEntry
import com.prilelia.desktop.view.tasks.TaskListManageView
import java.util.ResourceBundle
import javafx.scene.Scene
import javafx.scene.control.CheckBox
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The list of a local tasks account (Settings > Tasks > Local) renamed, recoloured and deleted, each seen after a restart. */
class TaskListsTest {

    private val bundle = ResourceBundle.getBundle("bundles.lang")

    @AfterEach
    fun tearDown() {
        Database.getInstance().close()
        // Cleared so the next test builds its data manager on its own database.
        CalendarDataManager.instance = null
    }

    /** The task lists as a new start of the program loads them (their lists are merged on the FX thread). */
    private fun restart(): TaskSyncManager {
        CalendarDataManager.instance = null
        // getInstance reads the lists anew from the database; the empty runAndWait waits for the
        // merge queued on the FX thread.
        return CalendarDataManager.getInstance(bundle, null).networkService.also { FxThread.runAndWait { } }
    }

    /**
     * single() also checks that no second list has appeared.
     */
    private fun list(tasks: TaskSyncManager) = tasks.taskLists.single() as GTasksList

    @Test
    fun aListIsRenamedRecolouredAndDeleted() {
        val tasks = TestDatabase.openCalendarData(bundle).networkService
        FxThread.runAndWait { AppUtils.addLocalTaskList(LayoutContext(bundle, CalendarDataManager.getInstance(bundle, null), null)) }

        // the list header's Edit dialog (TaskListEditController.onSave)
        var list = list(tasks)
        list.name = "Groceries"
        // Marked modified, as the Edit dialog's save marks it, before it is stored.
        list.isModified = true
        tasks.saveTaskList(list)
        assertEquals("Groceries", list(restart()).name)

        // the Manage lists dialog (EditTaskListController.onCreate on an existing list)
        var again = restart()
        list = list(again)
        list.color = 0xff00ff00.toInt()
        // Saved to the database, then handed to the account's task manager: the two steps the
        // Manage lists dialog takes.
        Database.getInstance().save(list)
        again.getAccountByPk(list.fkAccount)!!.get_tasksManager().updateTaskList(list)
        assertEquals(0xff00ff00.toInt(), list(restart()).color)

        // the list menu's Delete (CalendarActionsImpl.deleteTaskList)
        again = restart()
        list = list(again)
        // Deleted on the FX thread, as the list menu runs it; checked in memory and again after a
        // restart.
        FxThread.runAndWait { again.getAccountByPk(list.fkAccount)!!.get_tasksManager().deleteTaskList(list) }
        assertEquals(0, again.taskLists.size)
        assertEquals(0, restart().taskLists.size)
    }

    @Test
    fun manageListsShowsTheNameAndColourOfAListLoadedAfterARestart() {
        TestFx.start()
        TestDatabase.openCalendarData(bundle)
        FxThread.runAndWait { AppUtils.addLocalTaskList(LayoutContext(bundle, CalendarDataManager.getInstance(bundle, null), null)) }
        // Loaded after a restart, so the row shows what was stored, not the object that was made.
        val list = list(restart())
        // a row of Tasks > Manage lists (TaskView.onManageLists)
        FxThread.runAndWait {
            val row = TaskListManageView(list, LayoutContext(bundle, CalendarDataManager.getInstance(bundle, null), null))
            // A new local list takes its name from the bundle's "local" and its colour from the
            // opaque 25, 134, 191.
            assertEquals(listOf(bundle.getString("local"), DialogUtils.toColor(UiUtils.toOpaqueArgb(25, 134, 191))),
                listOf(row.labelTaskList.text, row.colorPickerTaskList.value))
        }
    }

    /** The layout's "Tasks" module (ModuleTaskView, as the Controller registers it) shows the tasks of the lists. */
    @Test
    fun theTasksModuleShowsTheTasks() {
        TestFx.start()
        val tasks = TestDatabase.openCalendarData(bundle).networkService
        val actions = TestFx.noActions
        val context = LayoutContext(bundle, CalendarDataManager.getInstance(bundle, null), actions)
        FxThread.runAndWait { AppUtils.addLocalTaskList(context) }
        val milk = GTasksTask()
        milk.setName("Buy milk")
        list(tasks).addTask(milk)
        tasks.saveTask(milk)
        FxThread.runAndWait {
            val module = ModuleTaskView(context, NodeColorBinding(), null)
            Scene(module).root.applyCss() // as shown in its pane: the skins of its scroll pane hold the entries
            // mapNotNull drops the "Add task" entry, which has no task.
            assertEquals(listOf("Buy milk"), TestFx.nodes(module).filterIsInstance<TaskListEntry>().mapNotNull { it.task?.name }) // and the "Add task" entry
        }
    }

    /**
     * Ticking a task in the Tasks module (its TaskListEntry's check box) completes its subtask and, as the task
     * recurs every second week on Monday and Wednesday, moves it from Monday 6 May 2024 to Wednesday 8 May with its
     * reminder still one hour before the due date; all of it is stored.
     */
    @Test
    fun tickingARecurringTaskStoresItsCompletedSubtaskAndItsNextDueDate() {
        val tasks = TestDatabase.openCalendarData(bundle).networkService
        val context = LayoutContext(bundle, CalendarDataManager.getInstance(bundle, null), TestFx.noActions)
        FxThread.runAndWait { AppUtils.addLocalTaskList(context) }
        // The note is compared whole at the end, so moving the task must leave it unchanged.
        val note = "Every second week\n[rr:2;W;0;1010000]\n[rm:60]"
        // Due dates are yyyyMMdd strings; 20240506 is the Monday the task starts from.
        val parent = GTasksTask().apply { setName("Report"); setNote(note); setDueDate("20240506") }
        list(tasks).addTask(parent)
        tasks.saveTask(parent)
        val subtask = GTasksTask().apply { setName("Draft"); setParentId(parent.pk) }
        list(tasks).addTask(subtask)
        tasks.saveTask(subtask)

        FxThread.runAndWait {
            val module = ModuleTaskView(context, NodeColorBinding(), null)
            Scene(module).root.applyCss()
            val entry = TestFx.nodes(module).filterIsInstance<TaskListEntry>().single { it.task?.name == "Report" }
            TestFx.nodes(entry).filterIsInstance<CheckBox>().first().fire()
        }

        // Read after a restart, so the completed subtask, the next due date and the note must all
        // have been stored.
        val stored = list(restart()).get_tasks().associateBy { it.name }
        assertEquals(listOf(true, "20240508", note), listOf(stored["Draft"]?.isCompleted, stored["Report"]?.dueDate, stored["Report"]?.note))
    }
}
