/*
 * Provides a task view, usable as a layout module, that remembers which task lists are minimized.
 * The constructor binds the colour settings to this node and reads the saved settings JSON for a
 * "minimized" array of list pks. It then wires actions and calendar data from the layout context.
 * getSettingsString writes the same set back under the same key, isListMinimized answers from it,
 * and the header callback is a ModuleTaskListToggle holding this view.
 */
package com.prilelia.desktop.view.tasks

import com.prilelia.desktop.model.TaskList
import com.prilelia.desktop.model.db.GTasksList
import com.prilelia.desktop.model.db.NodeColorBinding
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.prilelia.desktop.view.modularlayout.ModuleContent
import org.codehaus.jackson.map.ObjectMapper

class ModuleTaskView(val programSettings: LayoutContext, private val baseSettings: NodeColorBinding, settings: String?): TaskView(programSettings), ModuleContent {
    override fun getBaseSettings() = baseSettings

    /**
     * Holds the pks of minimized task lists; repeated pks in the settings collapse into one entry.
     */
    internal val minimizedTaskPks: MutableSet<Int> = HashSet()

    init {
        baseSettings.bindNode(this)
        minWidth = 0.0
        minHeight = 0.0

        // Null or blank settings, or JSON without a "minimized" key, leave the set empty.
        if (settings != null && settings.isNotBlank()) {
            val tree = ObjectMapper().readTree(settings)
            val minimized = tree["minimized"]
            if (minimized != null) {
                val minimizedpks = minimized.map { n -> n.intValue }
                minimizedTaskPks.addAll(minimizedpks)
            }
        }

        calendarActionsManager = programSettings.actions
        setCalendarData(programSettings.database)
    }

    override fun getSettingsString(): String? {
        return ObjectMapper().writeValueAsString(mapOf("minimized" to minimizedTaskPks))
    }

    override fun getNodeName(programSettings: LayoutContext): String {
        return programSettings.bundle.getString("tasks")
    }

    override fun createHeaderCallback(): ((isMinimized: Boolean, taskList: GTasksList) -> Unit)? {
        return ModuleTaskListToggle(this)
    }

    public override fun isListMinimized(taskList: TaskList): Boolean {
        return minimizedTaskPks.contains(taskList.pk)
    }

}
