package com.prilelia.desktop.view.tasks

/**
 * Model view for a task item
 */
class TaskItem(var isCompleted: Boolean, var text: String, val taskPk: String, isModified: Boolean)
{
    // The passed flag is not used; a new item always starts unmodified.
    var modified: Boolean = false
}
