/*
 * Flips a task list between minimized and expanded in the module view by toggling its primary key
 * in the view's minimized set, then persists the view's node settings and announces updated
 * entries for that list.
 */
package com.prilelia.desktop.view.tasks

import com.prilelia.desktop.model.db.GTasksList
import com.prilelia.desktop.model.TaskListFilter

internal class ModuleTaskListToggle(private val view: ModuleTaskView) : (Any?, Any) -> Unit
{
    override fun invoke(p1: Any?, p2 : Any)
    {
        val taskList = p2 as GTasksList
        if (view.isListMinimized(taskList))
        {
            // If minimized, remove from minimized list.
            view.minimizedTaskPks.remove(taskList.getPk())
        }
        else
        {
            // If not minimized, add to minimized list.
            view.minimizedTaskPks.add(taskList.getPk())
        }
        view.programSettings.database.saveNodeSettings(view)
        view.calendarData.networkService.onEntriesUpdated(TaskListFilter(taskList))
    }
}
