/*
 * Holds the JSON shape of one task sent to or received from the client. The secondary constructor
 * builds it from a stored task for responses, and copyIntoTask writes a received task back.
 * Defaults on every parameter give Jackson a no-argument constructor.
 */
package com.prilelia.desktop.network.calengooserver.tasks.json

import com.prilelia.android.ConvertTranslations
import com.prilelia.desktop.model.db.GTasksTask
import com.prilelia.desktop.persistency.CalendarDataManager

/**
 * JSON-Synchronisiererklasse fuer Tasks.
 */
class LocalSyncTask(
	var identifier: String? = null,
	var title: String? = null,
	var note: String? = null,
	var dueDate: String? = null,
	var deleted: Boolean = false,
	var completed: Boolean = false,
) {

	/**
	 * The translations and calendarData arguments are unused; the task's name becomes title.
	 */
	constructor(task: GTasksTask, translations: ConvertTranslations?, calendarData: CalendarDataManager) : this(
		task.identifier,
		task.name,
		task.note,
		task.dueDate,
		task.isDeleted,
		task.isCompleted,
	)

	fun copyIntoTask(task: GTasksTask) {
		// All six fields are overwritten, including the identifier, so the stored task takes
		// whatever the client sent, nulls included.
		task.identifier = this.identifier
		task.name = this.title
		task.note = this.note
		task.dueDate = this.dueDate
		task.isDeleted = this.deleted
		task.isCompleted = this.completed
	}
}
