/*
 * Keeps the local database copy of one Toodledo account in step with the server, using the task
 * list and task tables that the base manager also serves. Downloading goes through loadAllTasks,
 * which pages through all remote tasks, reconciles folders through syncFolders, and then rewrites
 * or deletes local tasks. getTaskListEntries runs only the folder part. Uploading goes through
 * uploadChanges, which pushes new and edited folders, then tasks flagged for upload, then list
 * deletions, and finally refreshes the UI on the JavaFX thread. A folder with id -1 is appended to
 * every downloaded folder set so that tasks without a matching folder have a list to land in.
 */
package com.prilelia.desktop.persistency.tasks

import com.prilelia.android.ConvertTranslations
import com.prilelia.common.formatting.DateContext
import com.prilelia.common.http.OkHttpHelper
import com.prilelia.common.tasks.events.TaskChangeListener
import com.prilelia.common.tasks.events.TaskSyncException
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.model.removeTaggedValues
import com.prilelia.desktop.model.db.GTasksList
import com.prilelia.desktop.model.db.GTasksTask
import com.prilelia.desktop.model.db.ParsedRecurrence
import com.prilelia.desktop.model.db.TasksAccount
import com.prilelia.desktop.network.GoogleTasksManager
import com.prilelia.desktop.network.SyncListener
import com.prilelia.desktop.network.TaskProcessor2
import com.prilelia.desktop.network.tasks.TaskUtils
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.IcalRecurrenceParser
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.persistency.toodledo.ToodledoSync
import com.prilelia.desktop.persistency.toodledo.model.ToodledoFolder
import com.prilelia.desktop.persistency.toodledo.model.ToodledoTask

import app.content.UiUtils

import io.reactivex.annotations.NonNull

import java.text.ParseException
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.TimeZone

import javafx.application.Platform

import unnamed.PrileLiaHelper

import org.apache.commons.lang.StringUtils
import org.codehaus.jackson.JsonParseException
import org.codehaus.jackson.map.type.TypeFactory
import org.codehaus.jackson.type.JavaType

/**
 * Every remote call goes through the ToodledoSync client built in init from the account and the UI
 * helper.
 */
class ToodledoTasksSynchronizer(listener: TaskChangeListener?, account: TasksAccount, c: UiUtils<*>?, syncContext: CalendarDataManager?) : GoogleTasksManager(listener, false, account) {
    private val tc: ToodledoSync
    /**
     * Passed unchanged to each ToodledoSync.syncTask call during upload; it may be null.
     */
    private val syncContext: CalendarDataManager?
    override fun getTaskListEntries(c: UiUtils<*>?, translations: ConvertTranslations?): List<TaskListEntry2?>? {
        getUserName()
        val folders2: MutableList<ToodledoFolder> = tc.getFolders()
        // Appending the pseudo-folder -1 keeps syncFolders from deleting the local list with that
        // identifier, and creates that list when it is missing.
        folders2.add(ToodledoFolder(-1, "Toodledo"))
        syncFolders(folders2)
        val result: MutableList<TaskListEntry2?> = ArrayList<TaskListEntry2?>()
        for (list: GTasksList? in taskLists) {
            result.add(TaskListEntry2(list))
        }
        return result
    }

    private fun getUserName() {
        tc.loadAccountInfo(false)
    }

    override fun uploadChanges(c: UiUtils<*>?, translations: ConvertTranslations?, account: TasksAccount, manual: Boolean, databaseTimeZone: TimeZone?) {
        // uploadLock keeps uploads from overlapping; the folder and deletion steps additionally
        // lock this instance.
        synchronized(uploadLock) {
            // Automatic uploads are skipped when the synconlywifi property is true and
            // OkHttpHelper reports it is not enabled. Manual uploads skip this check.
            if (!manual && PropertyUtils.getBooleanPropertyOrDefault("synconlywifi", false)) {
                if (!OkHttpHelper.isEnabled()) return
            }
            var userSynced: Boolean = false
            var hasChanges: Boolean = false
            synchronized(this) {
                // Upload folder changes.
                val where: String? = "fkAccount=" + account.pk
                val lists: List<GTasksList> = Database.getInstance().selectWhere<GTasksList>(GTasksList::class.java, where, null)
                for (myList: GTasksList in lists) {
                    if (myList.getFkAccount() != account.pk) { continue }
                    if (StringUtils.equals(myList.getIdentifier(), "-1") && myList.isDeleted) {
                        Database.getInstance().deleteEntity(myList)
                    }
                    // A blank identifier marks a folder that exists only locally. It is created
                    // remotely, and the returned id is stored both in the database row and in the
                    // in-memory list matched by pk.
                    if (StringUtils.isBlank(myList.identifier)) {
                        // Account info is loaded at most once per upload, before the first remote
                        // folder call.
                        if (!userSynced) {
                            getUserName()
                            userSynced = true
                        }
                        val name: String? = myList.getName()
                        taskLists.size
                        myList.setIdentifier(tc.addFolder(name))
                        myList.setModified(false)
                        Database.getInstance().save(myList)
                        findTaskList(myList.pk)?.setIdentifier(myList.identifier)
                        hasChanges = true
                    } else if (myList.isModified) {
                        // hasChanges is set even if editFolder fails. In that case the modified
                        // flag stays set, so the edit is sent again on the next upload.
                        hasChanges = true
                        if (!userSynced) {
                            getUserName()
                            userSynced = true
                        }
                        val success: Boolean = tc.editFolder(myList)
                        if (success) {
                            myList.setModified(false)
                            Database.getInstance().save(myList)
                        }
                    }
                }
            }

            // Upload modified tasks.
            val tasks: MutableList<GTasksTask> = ArrayList<GTasksTask>()
            // Tasks still marked for upload are collected through forEachTaskOfAccount. Deleted
            // tasks flagged for upload are then added by a database query.
            forEachTaskOfAccount(account, object : TaskProcessor2 {
                override fun process(task: GTasksTask) {
                    if (task.isNeedsUpload) {
                        tasks.add(task)
                    }
                }
            })
            PrileLiaHelper.logInfo("PrileLiaTest", "modified tasks: " + tasks.size)

            // Add deleted tasks.
            tasks.addAll(Database.getInstance().selectWhereArgs<GTasksTask>(GTasksTask::class.java, "deleted=true AND needsUpload=true AND fkTasksList IN (SELECT pk FROM GTasksList WHERE fkAccount=?)", account.pk.toString()))
            hasChanges = hasChanges or !tasks.isEmpty()
            for (task: GTasksTask in tasks) {
                // Each task gets up to three upload rounds. A TaskSyncException moves on to the
                // next round. If all rounds fail or the task keeps changing, needsUpload stays
                // true and the next call tries again.
                for (i: Int in 0..2) {
                    val lastModified: String? = task.lastmodified
                    try {
                        val list: GTasksList? = findTaskList(task.getFkTasksList())
                        if (list != null) {
                            tc.syncTask(task, list, syncContext)
                        }
                    } catch (e: TaskSyncException) {
                        e.printStackTrace()
                        continue
                    }

                    // Was the task changed while it was being uploaded? Then upload it again.
                    val myTask: GTasksTask? = Database.getInstance().findByPk<GTasksTask>(task.getPk(), GTasksTask::class.java)
                    if (myTask == null) {
                        break
                    }
                    if (StringUtils.equals(myTask.lastmodified, lastModified)) {
                        // The task seems to be okay - we are done.
                        task.setNeedsUpload(false)
                        Database.getInstance().save(task)
                        break
                    }
                }
            }

            // Handle deleting of tasks and lists.
            synchronized(this) {
                // Local rows for a deleted list and all its tasks are dropped only when the list
                // never got an identifier or deleteFolder returns true. A false result leaves the
                // list for the next upload.
                val deletedLists: List<GTasksList> = Database.getInstance().selectWhereArgs<GTasksList>(GTasksList::class.java, "deleted=true AND fkAccount=?", account.pk.toString())
                hasChanges = hasChanges or !deletedLists.isEmpty()
                for (taskList: GTasksList in deletedLists) {
                    try {
                        if (taskList.getIdentifier() == null || tc.deleteFolder(taskList)) {
                            Database.getInstance()
                                    .deleteEntity(taskList)
                            Database.getInstance()
                                    .deleteWhere<GTasksTask>("fkTasksList=" + taskList.getPk(), GTasksTask::class.java, null)
                        }
                    } catch (e: JsonParseException) {
                        e.printStackTrace()
                        Database.getInstance().deleteEntity(taskList)
                        Database.getInstance().deleteWhere<GTasksTask>("fkTasksList=" + taskList.getPk(), GTasksTask::class.java, null)
                    }
                }
            }

            // Refresh the task lists on the UI thread.
            if (hasChanges) {
                // Platform.runLater queues the reload and the listener callback onto the JavaFX
                // application thread.
                Platform.runLater {
                    reload()
                    updateListener.onTasksUpdated()
                }
            }
        }
    }

    /**
     * All pages are fetched before any local data is touched, so a null page result returns with
     * the database unchanged.
     */
    override fun loadAllTasks(rc: DateContext?, c: UiUtils<*>?, translations: ConvertTranslations?, lists: MutableList<TaskListEntry2?>?, loadingExtraCalendars: SyncListener?) {
        val folders2a: MutableList<ToodledoFolder> = tc.getFolders()
        var loaded: Int = 0
        var total: Int = 0
        val result: MutableList<ToodledoTask> = ArrayList<ToodledoTask>()
        do {
            // start advances by 1000 per page, and the fields parameter limits which task fields
            // are returned.
            val url: String? = "https://api.toodledo.com/3/tasks/get.php?start=" + loaded + "&num=" + 1000 + "&fields=folder,duedate,remind,repeat,status,note,parent,order,priority,tag;"
            val type: JavaType = TypeFactory.collectionType(ArrayList::class.java, ToodledoTask::class.java)
            val result2: MutableList<ToodledoTask>? = tc.fetchList(url, type) as MutableList<ToodledoTask>?
            if (result2 != null) {
                // The first entry only carries the total number of tasks.
                total = result2.get(0).total
                // total is read again from each page. With a total of 2350, pages start at 0, 1000
                // and 2000, and loaded reaches 3000, which ends the loop.
                result2.removeAt(0)
                result.addAll(result2)
            } else {
                return
            }
            loaded = loaded + 1000
        } while (loaded < total)

        // Fill folders.
        folders2a.add(ToodledoFolder(-1, "Toodledo"))
        syncFolders(folders2a)
        // Lists are indexed by their Toodledo identifier after syncFolders, so each downloaded
        // task can be placed by its folder id.
        val lists: MutableMap<String?, GTasksList?> = HashMap<String?, GTasksList?>()
        for (taskList: GTasksList? in getTaskLists()) {
            lists.put(taskList!!.getIdentifier(), taskList)
        }


        // Fill tasks.
        val modifiedFolders: MutableSet<String?> = HashSet<String?>()
        for (task: ToodledoTask in result) {
            // A task whose folder id has no list falls back to the -1 list, which syncFolders has
            // just ensured exists.
            var taskList: GTasksList? = lists.get(task.folder.toString() + "")
            if (taskList == null) taskList = lists.get("-1")!!

            // Fill tasks into list.
            var newTask: GTasksTask? = findTaskByIdentifier(task.id.toString() + "")
            if (newTask == null) {
                newTask = GTasksTask()
            }
            newTask.setIdentifier(task.id.toString() + "")
            newTask.setFkTasksList(taskList.getPk(), taskList)
            newTask.setName(task.title)
            newTask.setNote(task.note)
            newTask.labels = task.tag
            newTask.setCompleted(task.completed > 0)
            // Nonzero priorities are mapped as 4 minus the value: 3 becomes 1, 1 becomes 3, and 0
            // stays 0.
            newTask.setPriority(if (task.priority == 0) 0 else 4 - task.priority)
            // duedate is in seconds and is converted to milliseconds; 0 means no due date.
            newTask.setDueDateFromDate(
                    if (task.duedate > 0) Date(task.duedate * 1000) else null, false)
            // A repeat rule is parsed as an RRULE. Any values tagged rr are stripped from the note
            // and the parsed rule is appended instead. rc must be non-null here. On a
            // ParseException the note keeps the server text.
            if (!StringUtils.isBlank(task.repeat)) {
                UiUtils.logMessage("Downloading repeating Toodledo Task " + task.id + "/" + task.repeat)
                val parser: IcalRecurrenceParser = IcalRecurrenceParser()
                try {
                    val r: ParsedRecurrence = parser.parse("RRULE:" + task.repeat, rc, null, null)
                    val note: String? = removeTaggedValues("rr", newTask.getNote())
                    val sb: StringBuilder = StringBuilder(note)
                    TaskUtils.appendRecurrenceRule(r, rc!!, sb)
                    newTask.setNote(sb.toString())
                } catch (ex: ParseException) {
                    ex.printStackTrace()
                }
            }
            var parent: GTasksTask? = null
            // The parent is resolved only if findTaskByIdentifier already finds it. A child
            // processed before a parent that is new locally is therefore stored with parent id 0.
            if (task.parent != 0) {
                parent = findTaskByIdentifier(task.parent.toString() + "")
            }
            newTask.setParentId(if (parent != null) parent.pk else 0)
            Database.getInstance().save(newTask)
            taskList.addTask(newTask)

            // Remember the identifier of every task that came from the server.
            modifiedFolders.add(task.id.toString() + "")
        }
        val tasksToBeDeleted: List<GTasksTask?>? = ArrayList<GTasksTask?>()
        // Each task visited by forEachTask whose identifier is not among the downloaded ids,
        // including a task with no identifier, is deleted from the database. reload() is called
        // afterwards.
        forEachTask(object : TaskProcessor2 {
            override fun process(task: GTasksTask) {
                // Delete local copies of tasks, that are not in result.
                var t: Boolean = false
                `for`@ for (s: String? in modifiedFolders) {
                    if (StringUtils.equals(task.identifier, s)) {
                        t = true
                        break@`for`
                    }
                }
                if (!t) deleteTask(task)
            }
        })
        reload()
    }

    /**
     * toDelete starts as all server folders and loses each one matched by a local list, so what
     * remains are the server folders missing locally, which are then created. Local lists with a
     * non-blank identifier absent from the server are removed together with their tasks. Lists
     * with a blank identifier are kept.
     */
    private fun syncFolders(folders2: List<ToodledoFolder>) {
        val toDelete: MutableList<ToodledoFolder> = ArrayList<ToodledoFolder>(folders2)
        // The loop iterates over a copy because unmatched lists are removed from taskLists inside
        // it.
        for (taskList: GTasksList in ArrayList<GTasksList>(getTaskLists())) {
            var found: Boolean = false
            for (folder2: ToodledoFolder in folders2) {
                if (StringUtils.equals(taskList.getIdentifier(), folder2.id.toString())) {
                    found = true
                    toDelete.remove(folder2)
                    break
                }
            }
            if (!found && !StringUtils.isBlank(taskList.identifier)) {
                taskLists.remove(taskList)
                Database.getInstance().deleteEntity(taskList)
                Database.getInstance().deleteWhere<GTasksTask>("fkTasksList=" + taskList.getPk(), GTasksTask::class.java, null)
            }
        }

        // Add new folders to the database.
        for (folder: ToodledoFolder in toDelete) {
            val taskList: GTasksList = createListFromFolder(folder, account)
            Database.getInstance().save(taskList)
            addTaskList(taskList)
        }
    }

    /**
     * The color is chosen from the current size of taskLists, and the identifier is the folder id
     * as text.
     */
    @NonNull
    private fun createListFromFolder(folder: ToodledoFolder, account: TasksAccount): GTasksList {
        val taskList: GTasksList = GTasksList()
        taskList.setFkAccount(account.pk)
        taskList.setName(folder.name)
        taskList.setIdentifier(folder.id.toString() + "")
        Utils.assignTaskListColor(taskList, taskLists.size)
        return taskList
    }

    /**
     * Removes only the database row; in-memory lists are not changed here.
     */
    fun deleteTask(task: GTasksTask) {
        Database.getInstance().deleteEntity(task)
    }

    init {
        // tc is assigned here, once, before any method can use it.
        tc = ToodledoSync(account, c)
        this.syncContext = syncContext
    }
}
