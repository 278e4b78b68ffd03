/*
 * Wraps the tasks under a "tasks" JSON key; the empty constructor allows deserialization.
 */
package com.prilelia.desktop.network.calengooserver.tasks.json

class TaskSyncResult(val tasks: MutableList<LocalSyncTask>) {

	@Suppress("unused")
	constructor() : this(ArrayList())
}
