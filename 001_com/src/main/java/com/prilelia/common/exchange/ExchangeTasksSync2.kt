/*
 * Keeps the tasks of one account in step with an Exchange server through the EWS Java API, in both
 * directions. getTaskListEntries reads the server's task folders and merges them into the local
 * lists. uploadChanges pushes new lists, edited tasks, deleted tasks and deleted lists to the
 * server. loadAllTasks pulls each folder's items page by page, converts them, and rewrites each
 * local list through importTaskList inside a database transaction. The inherited taskLists
 * collection and the local database are the shared state: uploadLock serialises uploads, and
 * synchronized(this) guards the list loops. A task's needsUpload flag is cleared only when its
 * stored lastmodified value did not change while it was being sent, so an edit made during an
 * upload is sent again on the next pass.
 */
package com.prilelia.common.exchange

import app.content.Layout
import app.content.UiUtils
import com.prilelia.android.ConvertTranslations
import com.prilelia.common.formatting.MimeTypes
import com.prilelia.common.formatting.DateContext
import com.prilelia.common.formatting.DayEntry
import com.prilelia.common.formatting.ListSyncer
import com.prilelia.common.http.OkHttpHelper
import com.prilelia.common.tasks.events.TaskChangeListener
import com.prilelia.common.tasks.events.TaskSyncException
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.AccountAutodiscoverException
import com.prilelia.desktop.model.removeTaggedValues
import com.prilelia.desktop.model.TaskList
import com.prilelia.desktop.model.db.ExchangeCategory
import com.prilelia.desktop.model.db.GTasksList
import com.prilelia.desktop.model.db.GTasksTask
import com.prilelia.desktop.model.db.GTasksTaskLink
import com.prilelia.desktop.model.db.Reminder
import com.prilelia.desktop.model.db.TasksAccount
import com.prilelia.desktop.network.GoogleTasksManager
import com.prilelia.desktop.network.SyncListener
import com.prilelia.desktop.network.tasks.TaskUtils
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.tasks.TaskListEntry2
import com.prilelia.notshared.AppSettings
import com.prilelia.notshared.DbValues
import unnamed.PrileLiaHelper

import java.io.IOException
import java.util.ArrayList
import java.util.Calendar
import java.util.HashSet
import java.util.Locale
import java.util.TimeZone
import java.util.logging.Logger

import javafx.collections.ObservableList

import microsoft.exchange.webservices.data.autodiscover.exception.AutodiscoverLocalException
import microsoft.exchange.webservices.data.core.ExchangeService
import microsoft.exchange.webservices.data.core.PropertySet
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet
import microsoft.exchange.webservices.data.core.enumeration.property.BodyType
import microsoft.exchange.webservices.data.core.enumeration.property.Importance
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName
import microsoft.exchange.webservices.data.core.enumeration.service.ConflictResolutionMode
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode
import microsoft.exchange.webservices.data.core.enumeration.service.SyncFolderItemsScope
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceObjectPropertyException
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException
import microsoft.exchange.webservices.data.core.service.folder.TasksFolder
import microsoft.exchange.webservices.data.core.service.item.Task
import microsoft.exchange.webservices.data.core.service.schema.AppointmentSchema
import microsoft.exchange.webservices.data.property.complex.FolderId
import microsoft.exchange.webservices.data.property.complex.ItemId
import microsoft.exchange.webservices.data.property.complex.MessageBody
import microsoft.exchange.webservices.data.property.complex.StringList
import microsoft.exchange.webservices.data.search.FolderView

import org.apache.commons.lang.StringUtils

/**
 * Joins the generic task-manager base to an Exchange connection; every connection question and
 * server call is delegated to the single ExchangeConnection2 built in the constructor.
 */
class ExchangeTasksSync2 : GoogleTasksManager, ExchangeConnection  {


    /**
     * Built from the account's user name, password, URL and the account itself; each server
     * request in this class goes through its exchangeService.
     */
    private val exchangeConnection: ExchangeConnection2
    /**
     * Supplies the calendar and time zone used to convert due, start and reminder dates in both
     * directions.
     */
    private val calendarData: DateContext

    /**
     * The password is read through contentResolver at construction time, so the connection keeps
     * the credentials it saw at that moment.
     */
    constructor(tasksMustBeUpdatedListener : TaskChangeListener, tasksAccount: TasksAccount, contentResolver: UiUtils<*>, calendarData: DateContext): super(tasksMustBeUpdatedListener, false, tasksAccount) {
        exchangeConnection = ExchangeConnection2(tasksAccount.username, tasksAccount.getPassword(contentResolver), tasksAccount.url, tasksAccount, contentResolver)
        this.calendarData = calendarData
        // Uses account.pk from the base class, which super has already set; loadAllTasks runs this
        // loader before it reads any task.
        syncManager = CategoryLoader(this, account.pk, ExchangeCategory.AccountType.TASKS);
    }

    override val password: String? get() {
        return exchangeConnection.url
    }

    override val userName: String? get() {
        return exchangeConnection.userName
    }

    override val exchangeService: ExchangeService get() {
        return exchangeConnection.exchangeService
    }

    /**
     * Turns a stored folder identifier back into an EWS FolderId, for both saving new tasks and
     * deleting folders.
     */
    private fun toFolderId(idurl: String): FolderId {
        return ExchangeConnection2.toFolderId(idurl)
    }

    override fun isSameConnection(exchangeCalendarSyncManager: ExchangeConnection): Boolean {
        return exchangeConnection.isSameConnection(exchangeCalendarSyncManager)
    }

    /**
     * Lists the server's task folders and merges them into taskLists. The fixed "Tasks" entry
     * always comes first, followed by each subfolder found under the well-known Tasks folder. A
     * page size of Integer.MAX_VALUE fetches every subfolder in one call. An autodiscover failure
     * is rethrown as AccountAutodiscoverException carrying the account.
     */
    override fun getTaskListEntries(contentResolver: UiUtils<*>, context: ConvertTranslations): List<TaskListEntry2>? {
        UiUtils.logMessage("Exchange connect")
        val folders = try {
            exchangeConnection.exchangeService.findFolders(WellKnownFolderName.Tasks, FolderView(Integer.MAX_VALUE))
        } catch (e: AutodiscoverLocalException) {
            throw AccountAutodiscoverException(account)
        }

        val lists = ArrayList<GTasksList>()
        lists.add(GTasksList("Tasks", FolderType.PRILELIA_EXCHANGE_TASKS.folderId, this, account.pk, null))
        for (folder in folders.folders) {
            // A folder with a blank display name is named after its folder class; its unique id
            // becomes the local list identifier.
            lists.add(GTasksList(StringUtils.defaultIfBlank(folder.displayName, folder.folderClass), folder.id.uniqueId, this, account.pk, null))
        }

        // EwsTaskListSync supplies the callbacks that let ListSyncer add, update or drop local
        // lists so they match the server list built above.
        ListSyncer.syncLists(lists, taskLists, EwsTaskListSync(this))

        // Removes task rows whose list row no longer exists, for example after syncLists dropped a
        // list.
        Database.getInstance().deleteWhere("fkTasksList NOT IN (SELECT pk FROM GTasksList)", GTasksTask::class.java, null)


        // Returns new entry wrappers around the current taskLists, so it reflects the merge above.
        return taskLists.map { TaskListEntry2(it) }.toMutableList()
    }

    /**
     * Sends local changes for one account. When wifiEnforced is false, the "synconlywifi" setting
     * is on and OkHttpHelper.isEnabled() returns false, the method returns without sending
     * anything.
     */
    override fun uploadChanges(contentResolver: UiUtils<*>, context: ConvertTranslations, account: TasksAccount, wifiEnforced: Boolean, userTimeZone: TimeZone) {
        synchronized(uploadLock) {
            if (!wifiEnforced) {
                if (AppSettings.getBoolean("synconlywifi", false)) {
                    if (!OkHttpHelper.isEnabled()) {
                        return
                    }
                }
            }

            // Set whenever something was sent or deleted; at the end it triggers reload() and the
            // listener.
            var uploadTaskLists = false;
            synchronized(this) {

                for (taskList in taskLists) {
                    if (taskList.fkAccount == account.pk) {
                        // A blank identifier means the list was never created on the server. The
                        // row is saved with isModified cleared, the folder is created under the
                        // well-known Tasks folder, and the new folder id is then stored and saved.
                        if (StringUtils.isBlank(taskList.identifier)) {
                            // Create the list on the server
                            taskList.isModified = false
                            Database.getInstance().save(taskList)
                            val folder = TasksFolder(exchangeConnection.exchangeService)
                            folder.displayName = taskList.name
                            exchangeConnection.exchangeService.createFolder(folder, FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.Tasks))
                            taskList.identifier = folder.id.uniqueId
                            Database.getInstance().save(taskList)
                            uploadTaskLists = true;
                        } else if (taskList.isModified) {
                            // Renamed lists are not uploaded
                        }
                    }
                }
            }

            // First gathers the account's tasks flagged needsUpload from the loaded lists, then
            // adds deleted rows that still need upload straight from the database.
            val modifiedTasks = ArrayList<GTasksTask>()

            forEachTaskOfAccount(account) { t ->
                if (t.isNeedsUpload) {
                    modifiedTasks.add(t);
                }
            }

            PrileLiaHelper.logInfo("PrileLiaTest", "modified tasks: " + modifiedTasks.size)

            // Load the tasks to be deleted on the server.
            modifiedTasks.addAll(
                    Database.getInstance().selectWhereArgs(
                            GTasksTask::class.java,
                            "deleted=" + DbValues.TRUE + " AND needsUpload=" + DbValues.TRUE
                                    + " AND fkTasksList IN (SELECT pk FROM GTasksList WHERE fkAccount=?)",
                            account.pk.toString()) as List<GTasksTask>)

            // Any pending task forces the reload and notification at the end.
            if (!modifiedTasks.isEmpty()) {
                uploadTaskLists = true;
            }

            for (modifiedTask in modifiedTasks) {
                try {
                    // Captured before sending; it is compared with the stored row afterwards to
                    // detect edits made during the upload.
                    val lastModified = modifiedTask.lastmodified
                    try {

                        // When no list matches, nothing is sent for this task, yet the check below
                        // can still clear its needsUpload flag.
                        val taskList = findTaskList(modifiedTask.fkTasksList)

                        if (taskList != null) {
                            var exchangeTask : Task? = null
                            try {
                                // A task with an identifier is bound and loaded with its body as
                                // HTML. Otherwise a new unsaved Task is used. If binding fails
                                // with ServiceResponseException, a fresh Task is used instead. For
                                // an edit, that fresh Task is then saved as a new item in the list
                                // folder. For a delete, it has no id, so nothing is deleted on the
                                // server.
                                exchangeTask = if (modifiedTask.identifier != null) {
                                    val boundTask = Task.bind(exchangeConnection.exchangeService, ItemId.getItemIdFromString(modifiedTask.identifier))
                                    val propertySet = PropertySet(BasePropertySet.FirstClassProperties, AppointmentSchema.Body)
                                    propertySet.requestedBodyType = BodyType.HTML
                                    boundTask.load(propertySet)
                                    boundTask
                                }
                                else {
                                    Task(exchangeConnection.exchangeService)
                                }
                            }
                            catch (e: ServiceResponseException) {
                                e.printStackTrace()
                                exchangeTask = Task(exchangeConnection.exchangeService)

                            }


                            // Only a bound task has an id, so only tasks that already exist on the
                            // server are soft-deleted.
                            if (modifiedTask.isDeleted) {
                                // Delete
                                if (exchangeTask!!.id != null) {
                                    exchangeTask.delete(DeleteMode.SoftDelete)
                                }
                            }
                            else {
                                exchangeTask!!.subject = modifiedTask.name

                                // The note is trimmed and its "r" and "rm" tagged values are
                                // stripped before sending. A null result is sent as an empty body,
                                // typed HTML or plain text according to isHtml.
                                val notetext = removeTaggedValues("rm", removeTaggedValues("r", StringUtils.trim(modifiedTask.note)))
                                val isHtml = modifiedTask.isHtml


                                exchangeTask.body = MessageBody(if (isHtml) BodyType.HTML else BodyType.Text,  notetext ?: "")


                                // The due date is read in the default time zone, and its hour is
                                // set to 12 in calendarData's calendar. For example, a due date of
                                // a day at 00:00 is sent as 12:00 that day, so a zone shift of
                                // less than 12 hours leaves the calendar day unchanged.
                                val dueDateRaw = modifiedTask.getDueDateAsDate(TimeZone.getDefault())
                                if (dueDateRaw != null) {
                                    val cal = calendarData.calendar
                                    cal.setTime(dueDateRaw)
                                    cal.set(Calendar.HOUR_OF_DAY, 12)
                                    exchangeTask.dueDate = cal.time
                                } else {
                                    exchangeTask.dueDate = null
                                }
                                // The start date is converted with calendarData's time zone.
                                exchangeTask.startDate = modifiedTask.getDtstartDateAsDate(calendarData.timeZone)
                                // Completion is all or nothing: 100 percent or 0 percent.
                                exchangeTask.percentComplete = if (modifiedTask.isCompleted) 100.0 else 0.0
                                // Priority 1 maps to High, 4 and 5 map to Low, and every other
                                // value (0, 2, 3, above 5, negative) maps to Normal. Read back
                                // through convertExchangeTask, 2 becomes Normal and then 0, and 4
                                // becomes Low and then 5.
                                val priority = modifiedTask.priority
                                var importance = Importance.Normal
                                if (priority > 0) {
                                    if (priority <= 1) {
                                        importance = Importance.High
                                    } else if (priority > 3 && priority <= 5) {
                                        importance = Importance.Low
                                    }
                                }

                                exchangeTask.importance = importance
                                // Categories are only sent when the local field is non-null.
                                // Otherwise a bound task keeps whatever categories it has on the
                                // server. The stored string is in the encoded form produced by
                                // DayEntry.joinEncoded on download.
                                if (modifiedTask.exchangeCategories != null) {
                                    exchangeTask.categories = StringList(MimeTypes.splitAndDecode(StringUtils.defaultString(modifiedTask.exchangeCategories)))
                                }

                                if (Layout.rowHeight >= 21) {
                                    exchangeTask.culture = Locale.getDefault().toLanguageTag()
                                }

                                // Set the reminder if present
                                val reminders = modifiedTask.getRawReminders(calendarData.timeZone, calendarData, false, calendarData.calendar)
                                // The reminder flag is on only for a non-empty list, and only the
                                // first reminder's minutes and absolute time are sent.
                                exchangeTask.isReminderSet = reminders != null && !reminders.isEmpty()
                                if (reminders != null) {
                                    if (reminders.isNotEmpty()) {
                                        val reminder = reminders.get(0)
                                        exchangeTask.reminderMinutesBeforeStart = reminder.minutes
                                        exchangeTask.reminderDueBy = reminder.absoluteTime
                                    }
                                }



                                // An existing item is updated with AutoResolve. A new item is
                                // saved into the list's folder, and its server id is stored on the
                                // local task in memory; the save below persists it.
                                if (exchangeTask.id != null) {
                                    exchangeTask.updateTask(ConflictResolutionMode.AutoResolve)
                                }
                                else {
                                    val navFolderId = toFolderId(taskList.identifier)

                                    exchangeTask.save(navFolderId)
                                    modifiedTask.identifier = exchangeTask.id.getUniqueId()
                                }
                            }
                        }
                    } catch (e: TaskSyncException) {
                        e.printStackTrace()
                        UiUtils.printIfPresent(e)
                    }

                    // Re-reads the stored row. If lastmodified still equals the value captured
                    // before sending, needsUpload is cleared and the task saved. If not, the flag
                    // stays set so the newer edit is uploaded next time.
                    if (StringUtils.equals(Database.getInstance().findByPk(modifiedTask.pk, GTasksTask::class.java)!!.lastmodified, lastModified)) {
                        modifiedTask.isNeedsUpload = false
                        Database.getInstance().save(modifiedTask)
                    }

                } catch (ioe: IOException) {
                    ioe.printStackTrace()
                    UiUtils.printIfPresent(ioe)
                    DialogUtils.showError(ioe)
                }
            }



            // Check for deleted lists
            synchronized(this) {
                // Lists marked deleted for this account are soft-deleted on the server when they
                // have an identifier. Then the list row and all its task rows are removed locally.
                val deletedLists = Database.getInstance().selectWhereArgs(GTasksList::class.java, "deleted=" + DbValues.TRUE + " AND fkAccount=?", account.pk.toString()) as List<GTasksList>
                if (!deletedLists.isEmpty()) {
                    uploadTaskLists = true;
                }
                for (list in deletedLists) {
                    if (list.identifier != null) {
                        exchangeConnection.exchangeService.deleteFolder(toFolderId(list.identifier),  DeleteMode.SoftDelete)
                    }
                    Database.getInstance().deleteEntity(list)
                    Database.getInstance().deleteWhere("fkTasksList=" + list.pk, GTasksTask::class.java, null)

                }
            }

            // Reloads local state from the database and notifies the listener only when something
            // changed above.
            if (uploadTaskLists) {
                reload()
                updateListener.onTasksUpdated()
            }
        }
    }


    /**
     * Set in the constructor; syncs Exchange categories for this account before tasks are loaded.
     */
    private var syncManager: CategoryLoader


    /**
     * Downloads tasks for the given entries, or for all of taskLists when listentries is null.
     * Category sync failures are only logged. Each folder is read from an empty sync state in
     * pages of 250, passing each page's syncState to the next call until moreChangesAvailable is
     * false. Any exception while reading skips that list and leaves its local tasks untouched.
     */
    override fun loadAllTasks(calendarData: DateContext, contentResolver: UiUtils<*>, context: ConvertTranslations, listentries: List<TaskListEntry2>?, retData: SyncListener?) {

        try {
            syncManager.syncCategories()
        }
        catch (e: Exception) {
            e.printStackTrace()
            UiUtils.printIfPresent(e)
        }

        val elist = listentries ?: taskLists.map { TaskListEntry2(it) }

        for (queryData in elist) {
			val taskList = queryData.taskList

            // Created fresh per list; importTaskList fills it with every server identifier seen,
            // which decides which local tasks survive.
            val importedTaskIdentifiers = HashSet<String>()


            if (retData != null) {
                retData.syncProgress(taskList);
            }

            val readTasks = java.util.ArrayList<com.prilelia.desktop.model.db.GTasksTask>()
            try {
                var nextsynckey : String? = null
                do {

                    val changes = exchangeConnection.exchangeService.syncFolderItems(toFolderId(taskList.identifier), PropertySet.FirstClassProperties, null, 250, SyncFolderItemsScope.NormalItems, nextsynckey)
                    UiUtils.logMessage("Loaded " + changes.count + " changes for Exchange tasks.")


                    // Changes whose item is not a Task are skipped.
                    for (change in changes) {
                        val task = change?.item as? Task
                        if (task != null) {
                            readTasks.add(convertExchangeTask(task, taskList))
                        }
                    }

                    nextsynckey = changes.syncState
                } while (changes.moreChangesAvailable)
            } catch (e: Exception) {
                e.printStackTrace()
                continue
            }

            // importTaskList chains tasks through prevTaskPk in iteration order, so reversing
            // changes the local order. For example, a server order of A, B, C is imported as C, B,
            // A, with C's prevTaskPk set to 0.
            readTasks.reverse()
            Database.getInstance().runInTransaction {
                importTaskList(taskList, readTasks, importedTaskIdentifiers, this)
            }


        }

        reload()
    }

    /**
     * Builds an unsaved GTasksTask from a server task; importTaskList later copies its fields into
     * a new row. task.load() costs one server request per task, because the sync pages only carry
     * first-class properties.
     */
    private fun convertExchangeTask(task: Task, taskList: GTasksList): com.prilelia.desktop.model.db.GTasksTask {
        task.load()
        val ptask = com.prilelia.desktop.model.db.GTasksTask()

        ptask.identifier = task.getId().getUniqueId()
        ptask.setFkTasksList(taskList.pk, taskList)
        ptask.name = task.subject
        // The body's text becomes the note, and isHtml records whether that body was HTML.
        ptask.note = task.body.toString();
        ptask.isHtml = (task.body.bodyType == BodyType.HTML)

        ptask.setDueDateFromDate(task.dueDate, false)
        ptask.setDtstartFromDate(calendarData, task.startDate)
        ptask.setCompleted(task.isComplete)

        val importance: Importance = task.importance
        // The when is exhaustive over the three Importance values: High maps to 1, Normal to 0 and
        // Low to 5, the reverse of the mapping used on upload.
        ptask.priority = when (importance) {
            Importance.High -> 1
            Importance.Normal -> 0
            Importance.Low -> 5
        }

        // Read the categories
        ptask.exchangeCategories = DayEntry.joinEncoded(task.categories)

        // A recurrence is not stored as a rule. It is rendered as text and appended to the note.
        if (task.recurrence != null) {
            val parsedRecurrence = MultiValueMap.toParsedRecurrence(task.recurrence)

            val rtext = StringBuilder()
            TaskUtils.appendRecurrenceRule(parsedRecurrence, calendarData, rtext);
            ptask.note = ptask.note + rtext;
        }


        UiUtils.logMessage("Loaded Exchange task " + ptask.identifier)
        // Reading the reminder properties can throw ServiceObjectPropertyException; it is logged
        // and the task is returned without a reminder.
        try {
            if (task.isReminderSet) {
                val reminder = Reminder()
                reminder.setMinutes(task.getReminderMinutesBeforeStart())
                reminder.setAbsoluteTime(task.getReminderDueBy())
                ptask.addReminder(reminder, calendarData)
            }
        }
        catch (e: ServiceObjectPropertyException) {
            Logger.getGlobal().info("ServiceObjectPropertyException: isReminderSet");
        }




        return ptask
    }

    /**
     * Marks completed tasks for deletion when every child task is also completed; a task with no
     * children qualifies. A null taskList covers all lists. The next uploadChanges then
     * soft-deletes these tasks on the server. The method always returns true.
     */
    override fun syncTaskList(contentResolver: UiUtils<*>, context: ConvertTranslations, taskList: TaskList?): Boolean {
        forEachTask{ task -> if (taskList == null || task.fkTasksList == taskList.pk){
            if (task.isCompleted){
                val children = task.get_thistaskslist()!!.getArrayWithChildrenOf(task);
                var allChildrenCompleted = true;
                for (child in children){
                    if (!child.isCompleted){
                        allChildrenCompleted = false;
                        break;
                    }
                }
                if (allChildrenCompleted){
                    task.isDeleted = true;
                    task.isNeedsUpload = true;
                    Database.getInstance().save(task);
                }
            }
        }}

        return true;
    }


    companion object {

        /**
         * Rewrites one local list from the downloaded tasks. First, rows without a pending upload
         * are deleted. Server copies of the remaining pending tasks are skipped, so local edits
         * win, but are still counted as imported. For example, with local X (pending) and Y (not
         * pending) and server X and Z, Y is deleted, X keeps its local content, and Z is inserted.
         */
        private fun importTaskList(taskList: GTasksList, readTasks: java.util.ArrayList<com.prilelia.desktop.model.db.GTasksTask>, importedTaskIdentifiers: HashSet<String>, owner: ExchangeTasksSync2) {


            Database.getInstance().deleteWhere("fkTasksList=" + taskList.pk + " AND (needsUpload IS NULL OR needsUpload<>" + DbValues.TRUE + ")", GTasksTask::class.java, null);
            val keptIdentifiers = (Database.getInstance().selectWhereArgs(GTasksTask::class.java, "fkTasksList=?", taskList.pk.toString()) as List<GTasksTask>).mapNotNull { it.identifier }.toHashSet()
            // Removes task links whose task row was just deleted.
            Database.getInstance().deleteWhere("fkTask NOT IN (SELECT pk FROM GTasksTask)", GTasksTaskLink::class.java, null);
            taskList.tasks.clear();
            PrileLiaHelper.logInfo("PrileLia",  "Downloaded tasklist import " + taskList.name);
            // New rows are chained in read order, with the first one getting prevTaskPk 0 and each
            // later one the pk of the row saved before it.
            var prevTaskPk = 0
            for (readTask in readTasks) {
                if (keptIdentifiers.contains(readTask.identifier)) {
                    importedTaskIdentifiers.add(readTask.identifier!!)
                    continue
                }
                val newTask = com.prilelia.desktop.model.db.GTasksTask()

                newTask.identifier = readTask.identifier;
                newTask.setFkTasksList(taskList.pk, taskList);
                newTask.name = readTask.name
                newTask.note = readTask.note

                newTask.setCompleted(readTask.isCompleted);

                newTask.isHtml = readTask.isHtml;
                newTask.priority = readTask.priority
                newTask.dueDate = readTask.dueDate
                newTask.setDtstart(readTask.getDtstart())
                newTask.isHasDueTime = readTask.isHasDueTime
                newTask.dueHour = readTask.dueHour
                newTask.dueMinute = readTask.dueMinute

                newTask.set_relatedTo(readTask.get_relatedTo())

                newTask.setTitle(readTask.getTitle())
                newTask.url = readTask.url

                newTask.exchangeCategories = readTask.exchangeCategories

                newTask.prevTaskPk = prevTaskPk;
                Database.getInstance().save(newTask)
                prevTaskPk = newTask.pk
                taskList.addTask(newTask)
                importedTaskIdentifiers.add(readTask.identifier!!)


            }







            // fill the parentId fields, the parent can only be in the import
            val importedTasks = ArrayList(taskList._tasks)
            // The parent is searched only among the tasks imported in this call by matching its
            // identifier against relatedTo. A found child gets the parent's pk as parentId, is
            // saved, and is moved directly after its parent.
            for (task in importedTasks) {
                if (!StringUtils.isBlank(task.get_relatedTo())) {
                    var parent: GTasksTask? = null

                    for (candidate in importedTasks) {
                        if (StringUtils.equals(candidate.identifier, task.get_relatedTo())) {
                            parent = candidate
                            break
                        }
                    }

                    if (parent != null) {
                        task.parentId = parent.pk
                        Database.getInstance().save(task)

                        // Move the task in the array
                        taskList._tasks.remove(task)
                        taskList._tasks.add(taskList._tasks.indexOf(parent) + 1, task)
                    }
                }
            }

            // Delete tasks that are no longer on the server
            for (task in ArrayList<GTasksTask>(taskList._tasks)) {
                // Deletes rows whose identifier was not seen in this import, and rows without an
                // identifier that are not waiting for upload.
                if ((!StringUtils.isBlank(task.identifier) && !importedTaskIdentifiers.contains(task.identifier))
                        || (task.identifier == null && !task.isNeedsUpload)) {
                    Database.getInstance().deleteEntity(task)
                }
            }


            // Fix the sorting
            val parents = ArrayList<GTasksTask>()
            // Groups tasks with a relatedTo value under that value; all others go into parents.
            val children = MultiValueMap<String, GTasksTask>()
            for (task in taskList._tasks) {
                if (task.get_relatedTo() != null) {
                    children.add(task.get_relatedTo()!!, task)
                } else {
                    parents.add(task)
                }
            }
            var index = 0
            // The size is captured before the loop, so entries inserted while it runs are not
            // visited.
            val size = parents.size
            while (index < size) {
                val task = parents[index]
                if (task.get_relatedTo() != null && children.containsKey(task.get_relatedTo()!!)) {
                    var offset = 1
                    val childTasks = children.getList(task.get_relatedTo())
                    for (child in childTasks!!) {
                        parents.add(index + offset, child)
                        offset++
                    }
                }
                index++
            }


            taskList.fixPrevTaskConnections(false, true)


            PrileLiaHelper.logInfo("PrileLia",  "Downloaded tasklist " + taskList.name);
        }



        @JvmStatic
        fun getTasksAccount(sync: ExchangeTasksSync2): TasksAccount{
            return sync.account;
        }
        @JvmStatic
        fun getLists(sync: ExchangeTasksSync2): ObservableList<GTasksList>{
            return sync.taskLists;
        }
    }
}
