/*
 * Watches the Exchange Tasks folder and, on each folder event, collects the matching task lists,
 * syncs them through the Exchange task client and then tells the network service that tasks
 * changed. getFolderIds binds the default Tasks folder to record its unique id. It must run before
 * events arrive, because onFolderChanged compares event ids against that id.
 */
package com.prilelia.desktop.controller

import app.content.UiUtils
import com.prilelia.android.ConvertTranslations
import com.prilelia.common.exchange.ExchangeTasksSync2
import com.prilelia.common.exchange.FolderType
import com.prilelia.desktop.model.db.GTasksList
import com.prilelia.desktop.persistency.tasks.TaskListEntry2
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.util.logging.Logger
import microsoft.exchange.webservices.data.core.PropertySet
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName
import microsoft.exchange.webservices.data.notification.FolderEvent
import microsoft.exchange.webservices.data.property.complex.FolderId

class ExchangeTaskPush(
    private val exchangeClient: ExchangeTasksSync2,
    private val programSettings: LayoutContext
) : ExchangePushConfiguration {
    private var taskFolderId: String? = null

    override fun getFolderIds(): List<FolderId> {
        val tasks = WellKnownFolderName.Tasks
        val taskAbstractFolder = exchangeClient.exchangeService.bindToFolder(
            FolderId.getFolderIdFromWellKnownFolderName(tasks),
            PropertySet.FirstClassProperties
        )
        // The returned id stays a well-known-folder id; ExchangeSubscription resolves it when
        // collecting folder ids.
        taskFolderId = taskAbstractFolder.id.uniqueId
        return arrayListOf(FolderId(tasks))
    }

    override fun onFolderChanged(folderEvent: FolderEvent) {
        Logger.getGlobal().info("Exchange tasks changed")

        // Sync the task lists of the changed folder; a change in the default Tasks folder
        // also syncs this account's PrileLia task lists.
        val taskLists = ArrayList<TaskListEntry2>()
        // Lists whose identifier equals the changed folder's unique id are synced; entries that
        // are not GTasksList fail the safe cast and are skipped.
        programSettings.calendarData.networkService.taskLists
            .filter { (it as? GTasksList)?.identifier == folderEvent.folderId.uniqueId }
            .forEach { taskLists.add(TaskListEntry2(it as GTasksList)) }

        // Only for the default Tasks folder: this account's lists whose identifier is the
        // PRILELIA_EXCHANGE_TASKS folder id are added too. Until getFolderIds has run,
        // taskFolderId is null and this branch is skipped for any event with a non-null id.
        if (taskFolderId == folderEvent.folderId.uniqueId) {
            programSettings.calendarData.networkService.taskLists
                .filter {
                    val taskList = it as? GTasksList
                    taskList != null &&
                        taskList.fkAccount == exchangeClient.account.pk &&
                        taskList.identifier == FolderType.PRILELIA_EXCHANGE_TASKS.folderId
                }
                .forEach { taskLists.add(TaskListEntry2(it as GTasksList)) }
        }

        // Runs even when no list matched, in which case an empty list is passed, and
        // onTasksUpdated is still called.
        exchangeClient.syncTaskLists(UiUtils<Any>(), ConvertTranslations(), programSettings.calendarData, taskLists, false, null, programSettings)
        val taskSyncManager = programSettings.calendarData.networkService
        ConvertTranslations()
        taskSyncManager.onTasksUpdated()
    }
}
