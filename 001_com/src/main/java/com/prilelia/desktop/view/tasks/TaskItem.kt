package com.prilelia.desktop.view.tasks

/**
 * Model view for a task item
 */
class TaskItem(var isCompleted: Boolean, var text: String, val taskPk: String, isModified: Boolean)
{
    // A new item starts with the passed modified flag.
    var modified: Boolean = isModified
}
