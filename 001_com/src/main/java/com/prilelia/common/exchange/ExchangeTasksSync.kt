package com.prilelia.common.exchange

import app.content.UiUtils
import com.prilelia.android.ConvertTranslations
import com.prilelia.common.exchange.json.ExchangeGraphAPI
import com.prilelia.common.exchange.json.GraphDateTimeTimeZone
import com.prilelia.common.exchange.json.GraphToDoTask
import com.prilelia.common.exchange.json.GraphToDoTaskBody
import com.prilelia.common.exchange.json.GraphToDoTaskList
import com.prilelia.common.exchange.json.toDate
import com.prilelia.common.formatting.DateContext
import com.prilelia.common.formatting.ListSyncer
import com.prilelia.common.tasks.events.TaskChangeListener
import com.prilelia.desktop.model.db.ExchangeCategory
import com.prilelia.desktop.model.db.GTasksList
import com.prilelia.desktop.model.db.GTasksTask
import com.prilelia.desktop.model.db.TasksAccount
import com.prilelia.desktop.network.GoogleTasksManager
import com.prilelia.desktop.network.SyncListener
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.tasks.TaskListEntry2
import com.prilelia.notshared.DbValues
import java.util.TimeZone
import javafx.collections.ObservableList
import kotlin.jvm.internal.Ref
import org.apache.commons.lang.StringUtils
import org.codehaus.jackson.map.ObjectMapper

/**
 * Synchronizer of a Microsoft To Do account over the Graph API: its lists, their tasks and the tasks' checklist items.
 */
class ExchangeTasksSync(tasksMustBeUpdatedListener: TaskChangeListener, tasksAccount: TasksAccount, contentResolver: UiUtils<*>)
    : GoogleTasksManager(tasksMustBeUpdatedListener, false, tasksAccount) {

    private val api = ExchangeGraphAPI(tasksAccount, contentResolver)

    /**
     * Reads the server's lists and matches them with the local ones. The result holds every local
     * list, including those not yet on the server.
     */
    override fun getTaskListEntries(contentResolver: UiUtils<*>, context: ConvertTranslations): List<TaskListEntry2>? {
        val lists = api.getTodoLists().map { GTasksList(it.displayName, it.id, this, account.pk, null) }
        // Lists with a blank identifier were created locally and not posted yet (uploadChanges
        // posts them), so they are kept out of the matching with the server's lists.
        ListSyncer.syncLists(lists, taskLists.filter { !StringUtils.isBlank(it.identifier) }, GraphTaskListSync(this))
        return taskLists.map { TaskListEntry2(it) }
    }

    /**
     * The order matters. New lists are posted first so their tasks have a list identifier, then
     * the tasks, and deleted lists last, after their deleted tasks were handled through the list
     * row.
     */
    override fun uploadChanges(contentResolver: UiUtils<*>, context: ConvertTranslations, account: TasksAccount, wifiEnforced: Boolean, userTimeZone: TimeZone) {
        // Only one upload runs at a time. Two runs could both see a task without identifier and
        // create it twice on the server.
        synchronized(uploadLock) {
            for (list in taskLists.filter { it.fkAccount == account.pk && StringUtils.isBlank(it.identifier) }) {
                list.identifier = api.postTodoTaskList(GraphToDoTaskList().also { it.displayName = list.name }).id
                // Saved at once, so the identifier is kept even when a task below fails.
                Database.getInstance().save(list)
            }

            val modifiedTasks = ArrayList<GTasksTask>()
            forEachTaskOfAccount(account) { t -> if (t.isNeedsUpload) modifiedTasks.add(t) }
            // Deleted tasks are read from the database. A task refers only to its list, hence the
            // subquery on the account's lists.
            modifiedTasks.addAll(Database.getInstance().selectWhereArgs(GTasksTask::class.java, "deleted=" + DbValues.TRUE + " AND needsUpload=" + DbValues.TRUE
                    + " AND fkTasksList IN (SELECT pk FROM GTasksList WHERE fkAccount=?)", account.pk.toString()) as List<GTasksTask>)
            for (task in modifiedTasks) {
                // A list that is no longer in taskLists is read from the database. Without any
                // list the task is skipped and stays marked for upload.
                val list = findTaskList(task.fkTasksList) ?: Database.getInstance().findByPk(task.fkTasksList, GTasksList::class.java) ?: continue
                // One failing task does not stop the others. It keeps needsUpload and is sent
                // again on the next upload.
                try {
                    if (task.isDeleted) {
                        // A deleted task that never reached the server has nothing to delete
                        // there, so only its flag is cleared.
                        if (task.identifier != null) api.deleteTodoTask(list.identifier, task.identifier!!)
                    } else {
                        val graphTask = GraphToDoTask()
                        graphTask.id = task.identifier
                        graphTask.title = task.name
                        // The local task has only a completed flag, so just these two states are
                        // written.
                        graphTask.status = if (task.isCompleted) "completed" else "notStarted"
                        graphTask.body = GraphToDoTaskBody().also { it.content = task.note; it.contentType = "text" }
                        graphTask.dueDateTime = task.getDueDateAsDate(TimeZone.getTimeZone("UTC"))?.let { GraphDateTimeTimeZone.from(it, TimeZone.getTimeZone("UTC")) }
                        val taskRef = Ref.ObjectRef<GraphToDoTask>()
                        // A task with no identifier is not on the server yet and is created;
                        // otherwise it is updated.
                        taskRef.element = if (task.identifier == null) api.createTodoTask(list.identifier, graphTask) else api.updateTodoTask(list.identifier, graphTask)
                        // Stored before the checklist sync, which needs the task's identifier.
                        task.identifier = taskRef.element.id
                        ListSyncer.syncLists(task.exchangeChecklistItemsAsObjects.toList(), api.getChecklistItems(list.identifier, task.identifier!!).value,
                            GraphChecklistSync(api, list, taskRef))
                    }
                    // Reached only when every call for the task succeeded.
                    task.isNeedsUpload = false
                    Database.getInstance().save(task)
                } catch (e: Exception) {
                    e.printStackTrace()
                    UiUtils.printIfPresent(e)
                }
            }

            // A list that was never posted (no identifier) is only removed locally. Its tasks go
            // with it.
            for (list in Database.getInstance().selectWhereArgs(GTasksList::class.java, "deleted=" + DbValues.TRUE + " AND fkAccount=?", account.pk.toString()) as List<GTasksList>) {
                if (list.identifier != null) api.deleteTodoList(list.identifier)
                Database.getInstance().deleteEntity(list)
                Database.getInstance().deleteWhere("fkTasksList=" + list.pk, GTasksTask::class.java, null)
            }
            reload()
            updateListener.onTasksUpdated()
        }
    }

    /**
     * Categories are synced first. A failure there is logged and does not stop the task download.
     */
    override fun loadAllTasks(calendarData: DateContext, contentResolver: UiUtils<*>, context: ConvertTranslations, listentries: List<TaskListEntry2>?, retData: SyncListener?) {
        try {
            ExchangeCategorySync(api, account.pk, ExchangeCategory.AccountType.TASKS).syncCategories()
        } catch (e: Exception) {
            e.printStackTrace()
            UiUtils.printIfPresent(e)
        }

        // Without entries, all lists of the account are loaded.
        for (entry in listentries ?: taskLists.map { TaskListEntry2(it) }) {
            val taskList = entry.taskList
            retData?.syncProgress(taskList)
            val received = ArrayList<GraphToDoTask>()
            var page = api.getTodoTasks(taskList.identifier)
            // Follows nextLink until the server gives none. All pages are read before the database
            // is touched.
            while (true) {
                received.addAll(page.value ?: listOf())
                page = api.getTodoTasksFromLink(page.nextLink ?: break)
            }
            // Checklists are fetched before the transaction, so no network call runs inside it.
            val checklistItems = received.associate { it.id to api.getChecklistItems(taskList.identifier, it.id!!).value.orEmpty() }
            Database.getInstance().runInTransaction {
                // Tasks with a pending upload are kept, so local edits made since the last upload
                // are not lost.
                Database.getInstance().deleteWhere("fkTasksList=" + taskList.pk + " AND (needsUpload IS NULL OR needsUpload<>" + DbValues.TRUE + ")", GTasksTask::class.java, null)
                // Server tasks matching a pending local task are not inserted again. The local
                // version stays until it is uploaded.
                val kept = (Database.getInstance().selectWhereArgs(GTasksTask::class.java, "fkTasksList=?", taskList.pk.toString()) as List<GTasksTask>).mapNotNull { it.identifier }.toSet()
                // Each inserted task points to the one before it in server order; the first gets
                // 0.
                var prevTaskPk = 0
                for (graphTask in received.filter { it.id !in kept }) {
                    val task = GTasksTask()
                    task.identifier = graphTask.id
                    task.setFkTasksList(taskList.pk, taskList)
                    task.name = graphTask.title
                    task.note = graphTask.body?.content
                    task.setCompleted(graphTask.status == "completed")
                    task.setDueDateFromDate(graphTask.dueDateTime?.toDate(), false)
                    // Every received id is a key of checklistItems, so the lookup is never null.
                    // An empty checklist is stored as null, otherwise as JSON.
                    task.exchangeChecklistItems = checklistItems[graphTask.id]!!.ifEmpty { null }?.let { ObjectMapper().writeValueAsString(it) }
                    task.prevTaskPk = prevTaskPk
                    Database.getInstance().save(task)
                    // The pk is assigned by save.
                    prevTaskPk = task.pk
                }
            }
        }
        reload()
    }

    companion object {
        /**
         * Static accessors for Java callers.
         */
        @JvmStatic
        fun getTasksAccount(sync: ExchangeTasksSync): TasksAccount {
            return sync.account
        }

        @JvmStatic
        fun getLists(sync: ExchangeTasksSync): ObservableList<GTasksList> {
            return sync.taskLists
        }
    }
}
