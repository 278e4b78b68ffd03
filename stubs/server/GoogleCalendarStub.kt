// Stands in for the Google Calendar API v3 (www.googleapis.com/calendar/v3): the calendar list, calendars made and
// unsubscribed, and the events of each calendar (list with sync and page tokens, 410 for an unknown sync token,
// insert, patch, delete), kept in memory for the user of the Google sign-in stand-in.
package com.prilelia.stubs

import com.fasterxml.jackson.databind.node.ObjectNode
import java.net.URLDecoder
import java.util.TimeZone
import java.util.UUID

class GoogleCalendarStub(private val oauth: GoogleOAuthStub) : Stub {
    override val routes = listOf("www.googleapis.com/calendar/v3/")

    /** The calendar list, by id; the user's primary calendar has the user's address as id. */
    val calendars = LinkedHashMap<String, ObjectNode>()

    /** The events of each calendar, by id; deleted ones stay with status "cancelled". */
    val events = HashMap<String, LinkedHashMap<String, ObjectNode>>()

    /** When each event last changed (a counter that the sync tokens name). */
    private val changed = HashMap<String, Long>()
    private var counter = 0L

    init {
        addCalendar(oauth.email, oauth.email)
    }

    @Synchronized
    override fun handle(call: Call) {
        if (oauth.user(call) == null) return
        val parts = call.path.removePrefix("/calendar/v3/").split('/').map { URLDecoder.decode(it, "UTF-8") }
        when {
            parts.take(3) == listOf("users", "me", "calendarList") -> {
                val calendar = parts.getOrNull(3)?.let { calendars[it] ?: return call.respond(404) }
                when (call.method) {
                    "GET" -> call.json(mapOf("items" to calendars.values))
                    "PATCH" -> call.json(calendar!!.setAll<ObjectNode>(call.json as ObjectNode))
                    "DELETE" -> { calendars.remove(calendar!!.path("id").textValue()); call.respond(204) }
                }
            }
            parts == listOf("calendars") && call.method == "POST" ->
                call.json(addCalendar(UUID.randomUUID().toString().replace("-", "") + "@group.calendar.google.com",
                    call.json.path("summary").textValue(), call.json.path("timeZone").textValue()))
            parts.size >= 3 && parts[0] == "calendars" && parts[2] == "events" -> {
                val calendarEvents = events[parts[1]] ?: return call.respond(404)
                val event = parts.getOrNull(3)?.let { calendarEvents[it] ?: return call.respond(404) }
                when (call.method) {
                    "GET" -> list(call, calendarEvents.values)
                    "POST" -> call.json(insertEvent(parts[1], call.json as ObjectNode))
                    "PATCH" -> call.json(touch(event!!.setAll(call.json as ObjectNode)))
                    "DELETE" -> if (event!!.path("status").textValue() == "cancelled") call.respond(410)
                    else { touch(event.put("status", "cancelled")); call.respond(204) }
                }
            }
            else -> call.respond(404)
        }
    }

    /** Answers an events list: all events, or those changed since the sync token, a page at a time. */
    private fun list(call: Call, all: Collection<ObjectNode>) {
        val syncToken = call.query["syncToken"]
        val since = syncToken?.let { it.removePrefix("s").toLongOrNull()?.takeIf { n -> it.startsWith("s") && n <= counter } ?: return call.respond(410) }
        val items = all.filter { if (since != null) changed[it.path("id").textValue()]!! > since
            else call.query["showDeleted"] == "true" || it.path("status").textValue() != "cancelled" }
        val (page, next) = page(items, call.query["maxResults"]?.toInt() ?: 250, call.query["pageToken"])
        call.json(if (next != null) mapOf("items" to page, "nextPageToken" to next) else mapOf("items" to page, "nextSyncToken" to "s$counter"))
    }

    @Synchronized
    fun addCalendar(id: String, summary: String?, timeZone: String? = null): ObjectNode {
        val calendar = MAPPER.createObjectNode().put("id", id).put("summary", summary).put("accessRole", "owner")
            .put("backgroundColor", "#9fc6e7").put("timeZone", timeZone ?: TimeZone.getDefault().id)
        calendar.putArray("defaultReminders")
        calendars[id] = calendar
        events[id] = LinkedHashMap()
        return calendar
    }

    @Synchronized
    fun insertEvent(calendarId: String, event: ObjectNode): ObjectNode {
        val id = UUID.randomUUID().toString().replace("-", "")
        event.put("id", id).put("created", now())
        if (!event.has("status")) event.put("status", "confirmed")
        events[calendarId]!![id] = event
        return touch(event)
    }

    private fun touch(event: ObjectNode): ObjectNode {
        changed[event.path("id").textValue()] = ++counter
        return event.put("etag", "\"$counter\"").put("updated", now())
    }
}
