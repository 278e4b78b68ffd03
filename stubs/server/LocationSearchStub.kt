// Stands in for the location search of the event editor (LocationSearchDialog) on api.planner.example/address/:
// the list of search services (one: this stand-in) and the search over the place list files/places.txt (name;type),
// places whose name holds every word asked.
package com.prilelia.stubs

import java.io.File

class LocationSearchStub : Stub {
    override val routes = listOf("api.planner.example/address/")

    val places = File(FILES, "places.txt").readLines().filter { it.isNotBlank() }.map { it.substringBefore(';') to it.substringAfter(';') }

    override fun handle(call: Call) {
        when (call.path) {
            "/address/availableservices.json" -> call.json(mapOf("items" to mapOf("standin" to mapOf("link" to "search.json",
                "provider" to mapOf("name" to "PrileLia stand-in places", "link" to "https://api.planner.example/address/",
                    "privacypolicy" to "https://api.planner.example/address/privacy"), "hint" to emptyList<Any>()))))
            "/address/search.json" -> {
                val words = call.query["location"].orEmpty().split(' ', ',').filter { it.isNotBlank() }
                call.json(mapOf("result" to places.filter { (name, _) -> words.all { name.contains(it, ignoreCase = true) } }
                    .map { (name, type) -> mapOf("name" to name, "type" to type) }))
            }
            else -> call.respond(404)
        }
    }
}
