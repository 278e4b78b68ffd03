// Stands in for Microsoft Graph v1.0 (graph.microsoft.com/v1.0) for the user of the Microsoft sign-in stand-in:
// /me, one calendar group with its calendars and their events (calendarView/delta a page at a time with absolute
// @odata.nextLink/@odata.deltaLink, deleted events as @removed; create, get, update, delete), the master categories,
// and the To Do lists with their tasks and checklist items, kept in memory.
package com.prilelia.stubs

import com.fasterxml.jackson.databind.node.ObjectNode
import java.net.URLDecoder
import java.util.UUID

/**
 * Keeps calendars, events, To Do lists, tasks and checklist items in memory, with a change counter
 * on events that the delta and skip tokens carry between pages.
 */
class GraphStub(private val oauth: MicrosoftOAuthStub) : Stub {
    override val routes = listOf("graph.microsoft.com/v1.0/")

    val calendars = LinkedHashMap<String, ObjectNode>()

    /** The events of each calendar, by id; a deleted one is left as {id, "@removed"} for the deltas. */
    val events = HashMap<String, LinkedHashMap<String, ObjectNode>>()

    /** When each event last changed (a counter that the delta links name). */
    private val changed = HashMap<String, Long>()
    private var counter = 0L

    /**
     * The master categories are these two fixed entries for every user, not categories the user
     * has made.
     */
    val categories = listOf(category("Red category", "preset0"), category("Blue category", "preset7"))

    val lists = LinkedHashMap<String, ObjectNode>()

    /** The tasks of each list and the checklist items of each task, by id. */
    val tasks = HashMap<String, LinkedHashMap<String, ObjectNode>>()
    val checklistItems = HashMap<String, LinkedHashMap<String, ObjectNode>>()

    private val groupId = newId()

    init {
        addCalendar("Calendar")
        addList("Tasks", "defaultList")
    }

    @Synchronized
    override fun handle(call: Call) {
        val user = oauth.user(call) ?: return
        val p = call.path.removePrefix("/v1.0/me").split('/').drop(1).map { URLDecoder.decode(it, "UTF-8") }
        when {
            p.isEmpty() -> call.json(mapOf("userPrincipalName" to user, "mail" to user, "displayName" to user.substringBefore('@')))
            p == listOf("calendarGroups") -> call.json(mapOf("value" to listOf(mapOf("id" to groupId, "name" to "My Calendars"))))
            p == listOf("calendars") || p == listOf("calendarGroups", groupId, "calendars") -> call.json(mapOf("value" to calendars.values))
            p == listOf("outlook", "masterCategories") -> call.json(mapOf("value" to categories))
            // The startDateTime and endDateTime of calendarView/delta are ignored here, so every
            // stored event is returned as stored. Graph requires that window and expands recurring
            // series into their occurrences.
            p.getOrNull(0) == "calendars" && p.getOrNull(2) == "calendarView" -> delta(call, events[p[1]] ?: return notFound(call))
            p.getOrNull(0) == "calendars" && p.getOrNull(2) == "events" -> {
                val calendarEvents = events[p[1]] ?: return notFound(call)
                val event = p.getOrNull(3)?.let { calendarEvents[it]?.takeIf { e -> !e.has("@removed") } ?: return notFound(call) }
                when (call.method) {
                    "POST" -> call.json(addEvent(p[1], call.json as ObjectNode), 201)
                    "GET" -> call.json(event!!)
                    "PATCH" -> call.json(touch(event!!.setAll(call.json as ObjectNode)))
                    "DELETE" -> { calendarEvents[event!!.path("id").textValue()] = touch(MAPPER.createObjectNode().put("id", event.path("id").textValue())
                        .apply { putObject("@removed").put("reason", "deleted") }); call.respond(204) }
                }
            }
            p.getOrNull(0) == "todo" && p.getOrNull(1) == "lists" -> {
                val list = p.getOrNull(2)?.let { lists[it] ?: return notFound(call) }
                if (p.size == 3 && call.method == "DELETE") { lists.remove(p[2]); tasks.remove(p[2]); return call.respond(204) }
                if (list == null) return if (call.method == "POST") call.json(addList(call.json.path("displayName").textValue(), "none"), 201)
                    else call.json(mapOf("value" to lists.values))
                val listTasks = tasks[p[2]]!!
                val task = p.getOrNull(4)?.let { listTasks[it] ?: return notFound(call) }
                if (p.getOrNull(5) == "checklistItems") return items(call, checklistItems[task!!.path("id").textValue()]!!, p.getOrNull(6))
                when (call.method) {
                    "POST" -> call.json(addTask(p[2], call.json as ObjectNode), 201)
                    "GET" -> if (task != null) call.json(task) else pageOf(call, listTasks.values.toList())
                    "PATCH" -> call.json(task!!.setAll<ObjectNode>(call.json as ObjectNode).put("lastModifiedDateTime", now()))
                    "DELETE" -> { listTasks.remove(p[4]); checklistItems.remove(p[4]); call.respond(204) }
                }
            }
            else -> notFound(call)
        }
    }

    /** Answers calendarView/delta: all events, or those changed since the delta token, a page at a time. */
    private fun delta(call: Call, calendarEvents: Map<String, ObjectNode>) {
        val since = (call.query["\$deltatoken"] ?: call.query["\$skiptoken"]?.substringBefore('_'))?.toLong()?.takeIf { it >= 0 }
        val items = calendarEvents.values.filter { if (since == null) !it.has("@removed") else changed[it.path("id").textValue()]!! > since }
        val (page, next) = page(items, 10, call.query["\$skiptoken"]?.substringAfter('_'))
        val link = "https://graph.microsoft.com${call.path}?"
        call.json(if (next != null) mapOf("value" to page, "@odata.nextLink" to link + "\$skiptoken=${since ?: -1}_$next")
            else mapOf("value" to page, "@odata.deltaLink" to link + "\$deltatoken=$counter"))
    }

    /** GET, POST, PATCH and DELETE of the checklist items of one task. */
    private fun items(call: Call, taskItems: LinkedHashMap<String, ObjectNode>, id: String?) {
        val item = id?.let { taskItems[it] ?: return notFound(call) }
        when (call.method) {
            "GET" -> call.json(mapOf("value" to taskItems.values))
            "POST" -> call.json((call.json as ObjectNode).put("id", newId()).put("createdDateTime", now())
                .also { if (!it.has("isChecked")) it.put("isChecked", false); taskItems[it.path("id").textValue()] = it }, 201)
            "PATCH" -> call.json(item!!.setAll(call.json as ObjectNode))
            "DELETE" -> { taskItems.remove(id); call.respond(204) }
        }
    }

    private fun pageOf(call: Call, items: List<ObjectNode>) {
        val (page, next) = page(items, 10, call.query["\$skip"]?.let { "p$it" })
        call.json(if (next == null) mapOf("value" to page)
            else mapOf("value" to page, "@odata.nextLink" to "https://graph.microsoft.com${call.path}?\$skip=${next.removePrefix("p")}"))
    }

    private fun notFound(call: Call) = call.json(mapOf("error" to mapOf("code" to "ErrorItemNotFound", "message" to "Not found: ${call.path}")), 404)

    private fun newId() = UUID.randomUUID().toString().replace("-", "")

    private fun category(name: String, color: String) = MAPPER.createObjectNode().put("id", newId()).put("displayName", name).put("color", color)

    private fun touch(event: ObjectNode): ObjectNode {
        changed[event.path("id").textValue()] = ++counter
        return event.put("lastModifiedDateTime", now())
    }

    @Synchronized
    fun addCalendar(name: String): ObjectNode {
        val calendar = MAPPER.createObjectNode().put("id", newId()).put("name", name).put("canEdit", true).put("color", "auto")
            .put("isDefaultCalendar", calendars.isEmpty())
        calendar.putObject("owner").put("name", oauth.email).put("address", oauth.email)
        calendars[calendar.path("id").textValue()] = calendar
        events[calendar.path("id").textValue()] = LinkedHashMap()
        return calendar
    }

    /** Adds an event to the calendar, as a POST would. */
    @Synchronized
    fun addEvent(calendarId: String, event: ObjectNode): ObjectNode {
        event.put("id", newId()).put("createdDateTime", now())
        if (!event.has("type")) event.put("type", "singleInstance")
        events[calendarId]!![event.path("id").textValue()] = event
        return touch(event)
    }

    @Synchronized
    fun addList(name: String?, wellknownListName: String): ObjectNode {
        val list = MAPPER.createObjectNode().put("id", newId()).put("displayName", name).put("isOwner", true).put("isShared", false)
            .put("wellknownListName", wellknownListName)
        lists[list.path("id").textValue()] = list
        tasks[list.path("id").textValue()] = LinkedHashMap()
        return list
    }

    /** Adds a task to the list, as a POST would. */
    @Synchronized
    fun addTask(listId: String, task: ObjectNode): ObjectNode {
        task.put("id", newId()).put("createdDateTime", now()).put("lastModifiedDateTime", now())
        if (!task.has("status")) task.put("status", "notStarted")
        if (!task.has("importance")) task.put("importance", "normal")
        tasks[listId]!![task.path("id").textValue()] = task
        checklistItems[task.path("id").textValue()] = LinkedHashMap()
        return task
    }
}
