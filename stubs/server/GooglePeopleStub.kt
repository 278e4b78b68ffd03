// Stands in for the Google People API v1 (people.googleapis.com/v1): contact groups and their members, the
// connections with sync and page tokens (400 FAILED_PRECONDITION for an unknown sync token, as Google answers an
// expired one), contacts made, read, updated and deleted, and their photos, kept in memory for the user of the
// Google sign-in stand-in.
package com.prilelia.stubs

import com.fasterxml.jackson.databind.node.ObjectNode
import java.util.Base64

class GooglePeopleStub(private val oauth: GoogleOAuthStub) : Stub {
    override val routes = listOf("people.googleapis.com/v1/")

    /** The contacts, by resource name ("people/c<n>"); deleted ones stay with metadata.deleted. */
    val people = LinkedHashMap<String, ObjectNode>()

    /** The contact groups, by resource name, and the resource names of their members. */
    val groups = LinkedHashMap<String, ObjectNode>()
    val members = HashMap<String, MutableSet<String>>()

    /** The photos, by resource name of the contact. */
    private val photos = HashMap<String, ByteArray>()

    /** When each contact last changed (a counter that the sync tokens name). */
    private val changed = HashMap<String, Long>()
    private var counter = 0L

    init {
        addGroup("myContacts", "My Contacts", "SYSTEM_CONTACT_GROUP")
    }

    @Synchronized
    override fun handle(call: Call) {
        if (oauth.user(call) == null) return
        val path = call.path.removePrefix("/v1/")
        val name = path.substringBefore(':')
        val person = people[name]
        when (path.substringAfter(':', "")) {
            "createContact" -> call.json(addPerson(call.json as ObjectNode))
            "updateContact" -> {
                val update = call.json as ObjectNode
                if (person == null) return call.respond(404)
                for (field in call.query["updatePersonFields"].orEmpty().split(',')) {
                    if (update.has(field)) person.set<ObjectNode>(field, update.get(field)) else person.remove(field)
                }
                call.json(touch(person))
            }
            "deleteContact" -> {
                touch(person ?: return call.respond(404)).with("metadata").put("deleted", true)
                members.values.forEach { it.remove(name) }
                call.json(emptyMap<String, Any>())
            }
            "updateContactPhoto" -> {
                photos[name] = Base64.getDecoder().decode(call.json.path("photoBytes").textValue())
                person!!.putArray("photos").addObject().put("url", "https://people.googleapis.com/v1/photos/${name.substringAfter('/')}")
                    .putObject("metadata").put("primary", true)
                call.json(mapOf("person" to touch(person)))
            }
            "deleteContactPhoto" -> {
                photos.remove(name)
                person!!.remove("photos")
                call.json(mapOf("person" to touch(person)))
            }
            "modify" -> {
                val group = members[name.removeSuffix("/members")] ?: return call.respond(404)
                call.json.path("resourceNamesToAdd").forEach { group.add(it.textValue()) }
                call.json.path("resourceNamesToRemove").forEach { group.remove(it.textValue()) }
                call.json(emptyMap<String, Any>())
            }
            else -> when {
                path == "contactGroups" -> call.json(mapOf("contactGroups" to groups.values, "totalItems" to groups.size))
                path.startsWith("contactGroups/") -> {
                    val group = groups[path] ?: return call.respond(404)
                    call.json(group.deepCopy().apply { putArray("memberResourceNames").apply { members[path]!!.forEach { add(it) } } })
                }
                path == "people/me/connections" -> connections(call)
                path.startsWith("photos/") -> photos["people/" + path.substringAfter('/')]?.let { call.respond(200, it, "image/jpeg") } ?: call.respond(404)
                person != null && call.method == "GET" -> call.json(person)
                else -> call.respond(404)
            }
        }
    }

    /** Answers the connections: all contacts, or those changed since the sync token, a page at a time. */
    private fun connections(call: Call) {
        val syncToken = call.query["syncToken"]
        val since = syncToken?.let { it.removePrefix("s").toLongOrNull()?.takeIf { n -> it.startsWith("s") && n <= counter }
            ?: return call.json(mapOf("error" to mapOf("code" to 400, "message" to "Sync token is expired.", "status" to "FAILED_PRECONDITION")), 400) }
        val items = people.values.filter { if (since != null) changed[it.path("resourceName").textValue()]!! > since
            else !it.path("metadata").path("deleted").asBoolean() }
        val (page, next) = page(items, call.query["pageSize"]?.toInt() ?: 100, call.query["pageToken"])
        val answer = mutableMapOf<String, Any>("connections" to page, "totalPeople" to items.size)
        if (next != null) answer["nextPageToken"] = next else answer["nextSyncToken"] = "s$counter"
        call.json(answer)
    }

    @Synchronized
    fun addGroup(id: String, name: String, type: String = "USER_CONTACT_GROUP"): ObjectNode {
        val group = MAPPER.createObjectNode().put("resourceName", "contactGroups/$id").put("etag", "\"g$id\"").put("name", name)
            .put("formattedName", name).put("groupType", type)
        group.putObject("metadata").put("updateTime", now())
        groups[group.path("resourceName").textValue()] = group
        members[group.path("resourceName").textValue()] = LinkedHashSet()
        return group
    }

    /** Stores a new contact, a member of "My Contacts", as createContact does. */
    @Synchronized
    fun addPerson(person: ObjectNode): ObjectNode {
        val name = "people/c${people.size + 1}"
        person.put("resourceName", name)
        person.putArray("memberships").addObject().putObject("contactGroupMembership").put("contactGroupResourceName", "contactGroups/myContacts")
        members["contactGroups/myContacts"]!!.add(name)
        people[name] = person
        return touch(person)
    }

    private fun touch(person: ObjectNode): ObjectNode {
        changed[person.path("resourceName").textValue()] = ++counter
        // Google names the person from the parts of the name
        person.path("names").forEach { (it as ObjectNode).put("displayName", listOfNotNull(it.path("givenName").textValue(), it.path("familyName").textValue()).joinToString(" ")) }
        (person.get("metadata") as? ObjectNode ?: person.putObject("metadata")).putArray("sources").addObject().put("type", "CONTACT").put("id", person.path("resourceName").textValue().substringAfter("/c"))
            .put("etag", "\"$counter\"").put("updateTime", now())
        return person.put("etag", "\"$counter\"")
    }
}
