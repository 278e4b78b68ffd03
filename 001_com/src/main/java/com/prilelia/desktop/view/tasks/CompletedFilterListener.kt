/*
 * Applies the completed-tasks combo box choice to the header's task list, then saves the list and
 * announces updated entries filtered to it.
 */
package com.prilelia.desktop.view.tasks

import com.prilelia.desktop.model.TaskListFilter
import com.prilelia.desktop.model.db.GTasksList
import com.prilelia.desktop.model.db.TasksAccount
import com.prilelia.desktop.network.MacOSTasksManager
import javafx.scene.control.ComboBox

internal class CompletedFilterListener(private val box: ComboBox<String>, private val header: TaskListHeader, private val account: TasksAccount) : (Any?, Any?, Any?) -> Unit
{

    override fun invoke(observed : Any?, oldValue : Any?, newValue : Any?)
    {
        // The listener arguments are ignored and the box is read directly; index 0 means completed
        // tasks are shown, and any other index hides them.
        val oldCompleted = box.selectionModel.selectedIndex == 0
        header.taskList.setShowCompleted(oldCompleted)

        if (oldCompleted)
        {
            (account._tasksManager as MacOSTasksManager).reloadTaskList(header.taskList as GTasksList)
        }
        header.calendarData.networkService.saveTaskList(header.taskList as GTasksList)
        header.calendarData.networkService.onEntriesUpdated(TaskListFilter(header.taskList))
    }
}
