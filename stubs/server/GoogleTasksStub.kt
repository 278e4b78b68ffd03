// Stands in for the Google Tasks API v1 (www.googleapis.com/tasks/v1): the task lists and their tasks (list with
// page tokens, updatedMin and deleted ones; insert, patch, delete, move, clear), kept in memory for the user of
// the Google sign-in stand-in.
package com.prilelia.stubs

import com.fasterxml.jackson.databind.node.ObjectNode
import java.net.URLDecoder
import java.time.OffsetDateTime
import java.util.UUID

class GoogleTasksStub(private val oauth: GoogleOAuthStub) : Stub {
    override val routes = listOf("www.googleapis.com/tasks/v1/")

    /** The task lists, by id. */
    val lists = LinkedHashMap<String, ObjectNode>()

    /** The tasks of each list in their order; deleted ones stay with "deleted": true. */
    val tasks = HashMap<String, MutableList<ObjectNode>>()

    init {
        addList("My Tasks")
    }

    @Synchronized
    override fun handle(call: Call) {
        if (oauth.user(call) == null) return
        val parts = call.path.removePrefix("/tasks/v1/").split('/').map { URLDecoder.decode(it, "UTF-8") }
        if (parts.take(3) == listOf("users", "@me", "lists")) {
            val list = parts.getOrNull(3)?.let { lists[it] ?: return call.respond(404) }
            return when (call.method) {
                "GET" -> pageOf(call, lists.values.toList())
                "POST" -> call.json(addList(call.json.path("title").textValue()))
                "PATCH" -> call.json(list!!.setAll<ObjectNode>(call.json as ObjectNode).put("updated", now()))
                else -> { lists.remove(list!!.path("id").textValue()); tasks.remove(list.path("id").textValue()); call.respond(204) }
            }
        }
        val listTasks = if (parts[0] == "lists") tasks[parts.getOrNull(1)] ?: return call.respond(404) else return call.respond(404)
        val task = parts.getOrNull(3)?.let { id -> listTasks.firstOrNull { it.path("id").textValue() == id } ?: return call.respond(404) }
        when {
            parts.getOrNull(2) == "clear" -> {
                // Cleared tasks are marked hidden, but listing in this stub ignores showHidden and
                // showCompleted and still returns them, unlike Google Tasks, which leaves hidden
                // tasks out unless showHidden=true.
                listTasks.filter { it.path("status").textValue() == "completed" }.forEach { it.put("hidden", true).put("updated", now()) }
                call.respond(204)
            }
            parts.getOrNull(4) == "move" -> {
                listTasks.remove(task!!)
                setParent(task, call.query["parent"])
                val previous = listTasks.indexOfFirst { it.path("id").textValue() == call.query["previous"] }
                listTasks.add(if (previous >= 0) previous + 1 else listTasks.indexOfFirst { it.path("parent").textValue() == call.query["parent"] }.coerceAtLeast(0), task)
                call.json(touch(listTasks, task))
            }
            call.method == "GET" -> {
                val updatedMin = call.query["updatedMin"]?.let { OffsetDateTime.parse(it).toInstant() }
                pageOf(call, listTasks.filter { (call.query["showDeleted"] == "true" || !it.path("deleted").asBoolean())
                        && (updatedMin == null || !OffsetDateTime.parse(it.path("updated").textValue()).toInstant().isBefore(updatedMin)) })
            }
            call.method == "POST" -> call.json(addTask(parts[1], (call.json as ObjectNode).also { setParent(it, call.query["parent"]) }))
            call.method == "PATCH" -> call.json(touch(listTasks, task!!.setAll(call.json as ObjectNode)))
            else -> { touch(listTasks, task!!.put("deleted", true)); call.respond(204) }
        }
    }

    private fun pageOf(call: Call, items: List<ObjectNode>) {
        // Without maxResults a page here holds 100 items and larger values are not capped, whereas
        // Google Tasks defaults to 20 and allows at most 100.
        val (page, next) = page(items, call.query["maxResults"]?.toInt() ?: 100, call.query["pageToken"])
        call.json(if (next != null) mapOf("items" to page, "nextPageToken" to next) else mapOf("items" to page))
    }

    private fun setParent(task: ObjectNode, parent: String?) {
        if (parent.isNullOrEmpty()) task.remove("parent") else task.put("parent", parent)
    }

    /** Marks the task changed and numbers the positions of the list's tasks in their order. */
    private fun touch(listTasks: List<ObjectNode>, task: ObjectNode): ObjectNode {
        listTasks.forEachIndexed { i, it -> it.put("position", String.format("%020d", i)) }
        if (task.path("status").textValue() == "completed" && !task.has("completed")) task.put("completed", now())
        return task.put("updated", now()).put("etag", "\"${UUID.randomUUID()}\"")
    }

    @Synchronized
    fun addList(title: String?): ObjectNode {
        val list = MAPPER.createObjectNode().put("id", UUID.randomUUID().toString().replace("-", "")).put("title", title).put("updated", now())
        lists[list.path("id").textValue()] = list
        tasks[list.path("id").textValue()] = ArrayList()
        return list
    }

    /** Adds a task at the top of the list, as a POST would. */
    @Synchronized
    fun addTask(listId: String, task: ObjectNode): ObjectNode {
        val listTasks = tasks[listId]!!
        listTasks.add(0, task.put("id", UUID.randomUUID().toString().replace("-", "")))
        if (!task.has("status")) task.put("status", "needsAction")
        return touch(listTasks, task)
    }
}
