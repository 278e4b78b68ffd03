/*
 * Carries a task list's identifier, name and color to the client; the defaults allow a no-argument
 * constructor.
 */
package com.prilelia.desktop.network.calengooserver.tasks.json

import com.prilelia.desktop.model.db.GTasksList

class LocalSyncTaskList(
	var identifier: String? = null,
	var name: String? = null,
	var color: Int = 0,
) {

	constructor(taskList: GTasksList) : this(taskList.identifier, taskList.name, taskList.color)
}
