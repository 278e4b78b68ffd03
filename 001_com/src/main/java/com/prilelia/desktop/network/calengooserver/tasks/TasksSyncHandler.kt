/*
 * Answers HTTP requests from a client that syncs task lists and tasks for one account. A GET with
 * action "tasklists" returns every list of the account as JSON. A GET with action "tasks" returns
 * the tasks of the list whose identifier matches taskListId. Both GET paths first give any item
 * with a blank identifier a generated one and persist it. A POST with action "tasks" reads one
 * task as JSON and then updates, deletes or creates it in the matching list. Exceptions are
 * printed and then rethrown.
 */
package com.prilelia.desktop.network.calengooserver.tasks

import com.prilelia.desktop.foundation.ContactTextUtils
import com.prilelia.desktop.model.db.GTasksTask
import com.prilelia.desktop.model.db.TasksAccount
import com.prilelia.desktop.network.calengooserver.HttpRequestHandler
import com.prilelia.desktop.network.calengooserver.tasks.json.LocalSyncTask
import com.prilelia.desktop.network.calengooserver.tasks.json.LocalSyncTaskList
import com.prilelia.desktop.network.calengooserver.tasks.json.TaskListsSyncResult
import com.prilelia.desktop.network.calengooserver.tasks.json.TaskSyncResult
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.Headers
import java.io.InputStream
import java.net.URI
import java.nio.charset.Charset
import org.apache.commons.lang.StringUtils

/**
 * Beantwortet Anfragen der Android-Version von PrileLia zum Synchronisieren
 * von Aufgabenlisten und Aufgaben.
 */
class TasksSyncHandler(
	private val programSettings: LayoutContext,
	private val account: TasksAccount,
) : HttpRequestHandler() {

	override fun handle(
		requestMethod: String,
		requestURI: URI,
		requestHeaders: Headers,
		requestBody: InputStream,
	): String {
		try {
			when (requestMethod) {
				"GET" -> {
					// A key missing from the query reads as null, so a request without an action
					// matches neither branch and falls through to the plain text reply.
					val parameters = ContactTextUtils.decodeUrlQuery(requestURI.query)
					val action = parameters["action"]
					if (action == "tasklists") {
						val taskLists = account._tasksManager.taskLists
						for (taskList in taskLists) {
							if (StringUtils.isBlank(taskList.identifier)) {
								// The identifier joins "ID", a random double and the current
								// millis; for example "ID" + 0.5 + 1000 gives "ID0.51000". It is
								// saved at once so the client sees the same identifier on later
								// requests.
								taskList.identifier = "ID" + Math.random() + System.currentTimeMillis()
								account._tasksManager.saveTaskList(taskList)
							}
						}

						// No inclusion filter is set here, so null list fields appear in the JSON,
						// unlike the task response below.
						val om = ObjectMapper()
						val sendLists = ArrayList<LocalSyncTaskList>(taskLists.size)
						for (taskList in taskLists) {
							sendLists.add(LocalSyncTaskList(taskList))
						}
						return om.writeValueAsString(TaskListsSyncResult(sendLists))
					} else if (action == "tasks") {
						val parameterTaskListId = parameters["taskListId"]
						var tasks: List<GTasksTask>? = null
						// An unknown or missing taskListId leaves tasks null, and the next step
						// turns that into an empty list, so the reply holds an empty tasks array.
						account._tasksManager.taskLists.firstOrNull { it.identifier == parameterTaskListId }?.let { taskList ->
							tasks = taskList.get_tasks()
						}
						tasks ?: run {
							tasks = listOf()
						}
						for (task in tasks!!) {
							if (StringUtils.isBlank(task.identifier)) {
								task.identifier = "ID" + Math.random() + System.currentTimeMillis()
								// New task identifiers are persisted through the database
								// directly, while list identifiers go through the tasks manager.
								Database.getInstance().save(task)
							}
						}

						val om = ObjectMapper()
						om.setSerializationInclusion(JsonInclude.Include.NON_NULL)
						val sendTasks = ArrayList<LocalSyncTask>(tasks!!.size)
						for (task in tasks!!) {
							// No translations are passed; the LocalSyncTask constructor ignores
							// that argument.
							sendTasks.add(LocalSyncTask(task, null, programSettings.calendarData))
						}
						return om.writeValueAsString(TaskSyncResult(sendTasks))
					}
					return "You can connect the Android version of PrileLia to this server to sync tasklists and tasks."
				}
				"POST" -> {
					val om = ObjectMapper()
					// Fields the client sends that LocalSyncTask does not know are skipped instead
					// of failing the request.
					om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

					val query = ContactTextUtils.decodeUrlQuery(requestURI.query)
					if (query["action"] == "tasks") {
						val parameterTaskListId = query["taskListId"]
						// If no list matches, the body is never read and nothing changes; the
						// reply is the empty string.
						account._tasksManager.taskLists.firstOrNull { it.identifier == parameterTaskListId }?.let { taskList ->
							val newTask = om.readValue(
								requestBody.readBytes().toString(Charset.forName("utf-8")),
								LocalSyncTask::class.java,
							)
							val identifier = newTask.identifier
							// The task is searched across the whole manager by identifier, not
							// only inside the matched list.
							val task = account._tasksManager.findTaskByIdentifier(identifier)
							if (task != null) {
								// The deleted flag only matters for a task that already exists; a
								// new task arriving as deleted is still created, with its deleted
								// field set.
								if (newTask.deleted) {
									taskList.deleteTasks(listOf(task))
								} else {
									// Aufgabe anpassen.
									newTask.copyIntoTask(task)
									programSettings.calendarData.networkService.saveTask(task)
								}
							} else {
								// Neue Aufgabe.
								val task = GTasksTask()
								// The task is linked to the matched list before its fields are
								// copied and it is saved.
								task.setFkTasksList(taskList.pk, taskList)
								newTask.copyIntoTask(task)
								programSettings.calendarData.networkService.saveTask(task)
							}
							// Listeners are notified after each update, delete or create.
							programSettings.calendarData.networkService.onTasksUpdated()
						}
					}
				}
			}
		} catch (e: Exception) {
			e.printStackTrace()
			// The failure is printed first, then passed on so the caller can handle it.
			throw e
		}
		// Reached by every POST and by any method other than GET or POST.
		return ""
	}
}
