/*
 * Wraps the task lists under a "lists" JSON key; the empty constructor allows deserialization.
 */
package com.prilelia.desktop.network.calengooserver.tasks.json

class TaskListsSyncResult(val lists: MutableList<LocalSyncTaskList>) {
	@Suppress("unused")
	constructor() : this(ArrayList())
}
