package com.prilelia.desktop.view.tasks;

import com.prilelia.desktop.model.TaskItem;
import com.prilelia.desktop.view.modularlayout.LayoutContext;

/**
 * This task list entry does not have an indent
 */
public class UnindentedTaskListEntry extends TaskListEntry {

    /**
     * Create a new task list entry.
     *
     * @param task               the task
     * @param layoutContext   the layout context
     */
    public UnindentedTaskListEntry(TaskItem task, LayoutContext layoutContext) {
        // Always uses no parent view, no notes and no edit mode; see the TaskListEntry constructor
        // for the order of the flags.
        super(task, false, layoutContext, null, true, false, false, true, 0, layoutContext.database.getNetworkService().getAccountForTask(task), true);
    }

    @Override
    protected final int computeIndent(TaskItem task) {
        // Always 0, so the entry is never indented, whatever the task's depth.
        return 0;
    }
}
