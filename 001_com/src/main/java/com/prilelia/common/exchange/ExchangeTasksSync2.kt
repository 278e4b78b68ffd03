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

class ExchangeTasksSync2 : GoogleTasksManager, ExchangeConnection  {


    private val exchangeConnection: ExchangeConnection2
    private val calendarData: DateContext

    constructor(tasksMustBeUpdatedListener : TaskChangeListener, tasksAccount: TasksAccount, contentResolver: UiUtils<*>, calendarData: DateContext): super(tasksMustBeUpdatedListener, false, tasksAccount) {
        exchangeConnection = ExchangeConnection2(tasksAccount.username, tasksAccount.getPassword(contentResolver), tasksAccount.url, tasksAccount, contentResolver)
        this.calendarData = calendarData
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

    private fun toFolderId(idurl: String): FolderId {
        return ExchangeConnection2.toFolderId(idurl)
    }

    override fun isSameConnection(exchangeCalendarSyncManager: ExchangeConnection): Boolean {
        return exchangeConnection.isSameConnection(exchangeCalendarSyncManager)
    }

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
            lists.add(GTasksList(StringUtils.defaultIfBlank(folder.displayName, folder.folderClass), folder.id.uniqueId, this, account.pk, null))
        }

        ListSyncer.syncLists(lists, taskLists, EwsTaskListSync(this))

        Database.getInstance().deleteWhere("fkTasksList NOT IN (SELECT pk FROM GTasksList)", GTasksTask::class.java, null)


        return taskLists.map { TaskListEntry2(it) }.toMutableList()
    }

    override fun uploadChanges(contentResolver: UiUtils<*>, context: ConvertTranslations, account: TasksAccount, wifiEnforced: Boolean, userTimeZone: TimeZone) {
        synchronized(uploadLock) {
            if (!wifiEnforced) {
                if (AppSettings.getBoolean("synconlywifi", false)) {
                    if (!OkHttpHelper.isEnabled()) {
                        return
                    }
                }
            }

            var uploadTaskLists = false;
            synchronized(this) {

                for (tasksListsList in taskLists) {
                    if (tasksListsList.fkAccount == account.pk) {
                        if (StringUtils.isBlank(tasksListsList.identifier)) {
                            // Create the list on the server
                            tasksListsList.isModified = false
                            Database.getInstance().save(tasksListsList)
                            val folder = TasksFolder(exchangeConnection.exchangeService)
                            folder.displayName = tasksListsList.name
                            exchangeConnection.exchangeService.createFolder(folder, FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.Tasks))
                            tasksListsList.identifier = folder.id.uniqueId
                            Database.getInstance().save(tasksListsList)
                            uploadTaskLists = true;
                        } else if (tasksListsList.isModified) {
                            // Renamed lists are not uploaded
                        }
                    }
                }
            }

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

            if (!modifiedTasks.isEmpty()) {
                uploadTaskLists = true;
            }

            for (ptask2 in modifiedTasks) {
                try {
                    val lupd = ptask2.lastmodified
                    try {

                        val ptaskslist = findTaskList(ptask2.fkTasksList)

                        if (ptaskslist != null) {
                            var exchangeTask : Task? = null
                            try {
                                exchangeTask = if (ptask2.identifier != null) {
                                    val now = Task.bind(exchangeConnection.exchangeService, ItemId.getItemIdFromString(ptask2.identifier))
                                    val propertySet = PropertySet(BasePropertySet.FirstClassProperties, AppointmentSchema.Body)
                                    propertySet.requestedBodyType = BodyType.HTML
                                    now.load(propertySet)
                                    now
                                }
                                else {
                                    Task(exchangeConnection.exchangeService)
                                }
                            }
                            catch (e: ServiceResponseException) {
                                e.printStackTrace()
                                exchangeTask = Task(exchangeConnection.exchangeService)

                            }


                            if (ptask2.isDeleted) {
                                // Delete
                                if (exchangeTask!!.id != null) {
                                    exchangeTask.delete(DeleteMode.SoftDelete)
                                }
                            }
                            else {
                                exchangeTask!!.subject = ptask2.name

                                val notetext = removeTaggedValues("rm", removeTaggedValues("r", StringUtils.trim(ptask2.note)))
                                val isHtml = ptask2.isHtml


                                exchangeTask.body = MessageBody(if (isHtml) BodyType.HTML else BodyType.Text,  notetext ?: "")


                                val dueDateRaw = ptask2.getDueDateAsDate(TimeZone.getDefault())
                                if (dueDateRaw != null) {
                                    val cal = calendarData.calendar
                                    cal.setTime(dueDateRaw)
                                    cal.set(Calendar.HOUR_OF_DAY, 12)
                                    exchangeTask.dueDate = cal.time
                                } else {
                                    exchangeTask.dueDate = null
                                }
                                exchangeTask.startDate = ptask2.getDtstartDateAsDate(calendarData.timeZone)
                                exchangeTask.percentComplete = if (ptask2.isCompleted) 100.0 else 0.0
                                val priority = ptask2.priority
                                var importance = Importance.Normal
                                if (priority > 0) {
                                    if (priority <= 1) {
                                        importance = Importance.High
                                    } else if (priority > 3 && priority <= 5) {
                                        importance = Importance.Low
                                    }
                                }

                                exchangeTask.importance = importance
                                if (ptask2.exchangeCategories != null) {
                                    exchangeTask.categories = StringList(MimeTypes.splitAndDecode(StringUtils.defaultString(ptask2.exchangeCategories)))
                                }

                                if (Layout.rowHeight >= 21) {
                                    exchangeTask.culture = Locale.getDefault().toLanguageTag()
                                }

                                // Set the reminder if present
                                val reminders = ptask2.getRawReminders(calendarData.timeZone, calendarData, false, calendarData.calendar)
                                exchangeTask.isReminderSet = reminders != null && !reminders.isEmpty()
                                if (reminders != null) {
                                    if (reminders.isNotEmpty()) {
                                        val reminder = reminders.get(0)
                                        exchangeTask.reminderMinutesBeforeStart = reminder.minutes
                                        exchangeTask.reminderDueBy = reminder.absoluteTime
                                    }
                                }



                                if (exchangeTask.id != null) {
                                    exchangeTask.updateTask(ConflictResolutionMode.AutoResolve)
                                }
                                else {
                                    val navFolderId = toFolderId(ptaskslist.identifier)

                                    exchangeTask.save(navFolderId)
                                    ptask2.identifier = exchangeTask.id.getUniqueId()
                                }
                            }
                        }
                    } catch (e: TaskSyncException) {
                        e.printStackTrace()
                        UiUtils.printIfPresent(e)
                    }

                    if (StringUtils.equals(Database.getInstance().findByPk(ptask2.pk, GTasksTask::class.java)!!.lastmodified, lupd)) {
                        ptask2.isNeedsUpload = false
                        Database.getInstance().save(ptask2)
                    }

                } catch (ioe: IOException) {
                    ioe.printStackTrace()
                    UiUtils.printIfPresent(ioe)
                    DialogUtils.showError(ioe)
                }
            }



            // Check for deleted lists
            synchronized(this) {
                val dl2 = Database.getInstance().selectWhereArgs(GTasksList::class.java, "deleted=" + DbValues.TRUE + " AND fkAccount=?", account.pk.toString()) as List<GTasksList>
                if (!dl2.isEmpty()) {
                    uploadTaskLists = true;
                }
                for (list in dl2) {
                    if (list.identifier != null) {
                        exchangeConnection.exchangeService.deleteFolder(toFolderId(list.identifier),  DeleteMode.SoftDelete)
                    }
                    Database.getInstance().deleteEntity(list)
                    Database.getInstance().deleteWhere("fkTasksList=" + list.pk, GTasksTask::class.java, null)

                }
            }

            if (uploadTaskLists) {
                reload()
                updateListener.onTasksUpdated()
            }
        }
    }


    private var syncManager: CategoryLoader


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

            readTasks.reverse()
            Database.getInstance().runInTransaction {
                importTaskList(taskList, readTasks, importedTaskIdentifiers, this)
            }


        }

        reload()
    }

    private fun convertExchangeTask(task: Task, taskList: GTasksList): com.prilelia.desktop.model.db.GTasksTask {
        task.load()
        val ptask = com.prilelia.desktop.model.db.GTasksTask()

        ptask.identifier = task.getId().getUniqueId()
        ptask.setFkTasksList(taskList.pk, taskList)
        ptask.name = task.subject
        ptask.note = task.body.toString();
        ptask.isHtml = (task.body.bodyType == BodyType.HTML)

        ptask.setDueDateFromDate(task.dueDate, false)
        ptask.setDtstartFromDate(calendarData, task.startDate)
        ptask.setCompleted(task.isComplete)

        val importance: Importance = task.importance
        ptask.priority = when (importance) {
            Importance.High -> 1
            Importance.Normal -> 0
            Importance.Low -> 5
        }

        // Read the categories
        ptask.exchangeCategories = DayEntry.joinEncoded(task.categories)

        if (task.recurrence != null) {
            val r = MultiValueMap.toParsedRecurrence(task.recurrence)

            val rtext = StringBuilder()
            TaskUtils.appendRecurrenceRule(r, calendarData, rtext);
            ptask.note = ptask.note + rtext;
        }


        UiUtils.logMessage("Loaded Exchange task " + ptask.identifier)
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

    override fun syncTaskList(contentResolver: UiUtils<*>, context: ConvertTranslations, taskList: TaskList?): Boolean {
        forEachTask{ p -> if (taskList == null || p.fkTasksList == taskList.pk){
            if (p.isCompleted){
                val childrens = p.get_thistaskslist()!!.getArrayWithChildrenOf(p);
                var isrec = true;
                for (child in childrens){
                    if (!child.isCompleted){
                        isrec = false;
                        break;
                    }
                }
                if (isrec){
                    p.isDeleted = true;
                    p.isNeedsUpload = true;
                    Database.getInstance().save(p);
                }
            }
        }}

        return true;
    }


    companion object {

        private fun importTaskList(taskList: GTasksList, readTasks: java.util.ArrayList<com.prilelia.desktop.model.db.GTasksTask>, importedTaskIdentifiers: HashSet<String>, owner: ExchangeTasksSync2) {


            Database.getInstance().deleteWhere("fkTasksList=" + taskList.pk + " AND (needsUpload IS NULL OR needsUpload<>" + DbValues.TRUE + ")", GTasksTask::class.java, null);
            val keptIdentifiers = (Database.getInstance().selectWhereArgs(GTasksTask::class.java, "fkTasksList=?", taskList.pk.toString()) as List<GTasksTask>).mapNotNull { it.identifier }.toHashSet()
            Database.getInstance().deleteWhere("fkTask NOT IN (SELECT pk FROM GTasksTask)", GTasksTaskLink::class.java, null);
            taskList.tasks.clear();
            PrileLiaHelper.logInfo("PrileLia",  "Downloaded tasklist import " + taskList.name);
            var prevTaskPk = 0
            for (ptask2 in readTasks) {
                if (keptIdentifiers.contains(ptask2.identifier)) {
                    importedTaskIdentifiers.add(ptask2.identifier!!)
                    continue
                }
                val presult = com.prilelia.desktop.model.db.GTasksTask()

                presult.identifier = ptask2.identifier;
                presult.setFkTasksList(taskList.pk, taskList);
                presult.name = ptask2.name
                presult.note = ptask2.note

                presult.setCompleted(ptask2.isCompleted);

                presult.isHtml = ptask2.isHtml;
                presult.priority = ptask2.priority
                presult.dueDate = ptask2.dueDate
                presult.setDtstart(ptask2.getDtstart())
                presult.isHasDueTime = ptask2.isHasDueTime
                presult.dueHour = ptask2.dueHour
                presult.dueMinute = ptask2.dueMinute

                presult.set_relatedTo(ptask2.get_relatedTo())

                presult.setTitle(ptask2.getTitle())
                presult.url = ptask2.url

                presult.exchangeCategories = ptask2.exchangeCategories

                presult.prevTaskPk = prevTaskPk;
                Database.getInstance().save(presult)
                prevTaskPk = presult.pk
                taskList.addTask(presult)
                importedTaskIdentifiers.add(ptask2.identifier!!)


            }







            // fill the parentId fields, the parent can only be in the import
            val importedTasks = ArrayList(taskList._tasks)
            for (ctask in importedTasks) {
                var ptask = ctask
                if (!StringUtils.isBlank(ptask.get_relatedTo())) {
                    var parent: GTasksTask? = null

                    for (ctask2 in importedTasks) {
                        var ptask2 = ctask2
                        if (StringUtils.equals(ptask2.identifier, ptask.get_relatedTo())) {
                            parent = ptask2
                            break
                        }
                    }

                    if (parent != null) {
                        ptask.parentId = parent.pk
                        Database.getInstance().save(ptask)

                        // Move the task in the array
                        taskList._tasks.remove(ptask)
                        taskList._tasks.add(taskList._tasks.indexOf(parent) + 1, ptask)
                    }
                }
            }

            // Delete tasks that are no longer on the server
            for (ctask in ArrayList<GTasksTask>(taskList._tasks)) {
                var p = ctask
                if ((!StringUtils.isBlank(p.identifier) && !importedTaskIdentifiers.contains(p.identifier))
                        || (p.identifier == null && !p.isNeedsUpload)) {
                    Database.getInstance().deleteEntity(p)
                }
            }


            // Fix the sorting
            val parents = ArrayList<GTasksTask>()
            val children = MultiValueMap<String, GTasksTask>()
            for (ptask2 in taskList._tasks) {
                if (ptask2.get_relatedTo() != null) {
                    children.add(ptask2.get_relatedTo()!!, ptask2)
                } else {
                    parents.add(ptask2)
                }
            }
            var p = 0
            val size = parents.size
            while (p < size) {
                val ptask = parents[p]
                if (ptask.get_relatedTo() != null && children.containsKey(ptask.get_relatedTo()!!)) {
                    var p3 = 1
                    val c = children.getList(ptask.get_relatedTo())
                    for (ptask2 in c!!) {
                        parents.add(p + p3, ptask2)
                        p3++
                    }
                }
                p++
            }


            taskList.fixPrevTaskConnections(false, true)


            PrileLiaHelper.logInfo("PrileLia",  "Downloaded tasklist " + taskList.name);
        }



        @JvmStatic
        fun getTasksAccount(k1: ExchangeTasksSync2): TasksAccount{
            return k1.account;
        }
        @JvmStatic
        fun getLists2(k1: ExchangeTasksSync2): ObservableList<GTasksList>{
            return k1.taskLists;
        }
    }
}
