// Stands in for the Toodledo API v3 (api.toodledo.com/3): the sign-in (authorize.php sends the in-program browser
// straight back to itself with a fresh code and the same state; token.php exchanges the code or a refresh token),
// account/get.php, and the folders and tasks of the one user (get, add, edit, delete), kept in memory. Every other
// call needs an access token given out here; errors are {"errorCode","errorDesc"}.
package com.prilelia.stubs

import com.fasterxml.jackson.databind.node.ObjectNode
import java.util.UUID

class ToodledoStub : Stub {
    override val routes = listOf("api.toodledo.com/3/")

    private val codes = HashSet<String>()
    private val refreshTokens = HashSet<String>()
    private val accessTokens = HashSet<String>()
    private var lastId = 100

    /** The folders, by id. */
    val folders = LinkedHashMap<Int, ObjectNode>()

    /** The tasks, by id. */
    val tasks = LinkedHashMap<Int, ObjectNode>()

    @Synchronized
    override fun handle(call: Call) {
        val params = if (call.method == "POST") call.form else call.query
        when (call.path.removePrefix("/3/")) {
            "account/authorize.php" -> if (call.query["code"] != null) call.respond(200, "Signed in".toByteArray(), "text/html") else {
                val code = UUID.randomUUID().toString().also { codes.add(it) }
                call.redirect("https://api.toodledo.com/3/account/authorize.php?code=$code&state=${call.query["state"]}")
            }
            "account/token.php" -> {
                if (!(if (params["grant_type"] == "authorization_code") codes.remove(params["code"]) else refreshTokens.remove(params["refresh_token"])))
                    return error(call, 102, "Invalid grant", 400)
                call.json(mapOf("access_token" to newAccessToken(), "refresh_token" to newRefreshToken(), "expires_in" to 7200, "token_type" to "Bearer"))
            }
            else -> if (params["access_token"] !in accessTokens) error(call, 2, "Unauthorized", 401) else api(call, params)
        }
    }

    private fun api(call: Call, params: Map<String, String>) {
        val id = params["id"]?.toIntOrNull()
        when (call.path.removePrefix("/3/")) {
            "account/get.php" -> call.json(mapOf("userid" to "td1", "alias" to "PrileLia User", "email" to "prilelia.user@toodledo.example"))
            "folders/get.php" -> call.json(folders.values)
            "folders/add.php" -> call.json(listOf(addFolder(params["name"].orEmpty())))
            "folders/edit.php" -> folders[id]?.let { call.json(listOf(it.put("name", params["name"]))) } ?: error(call, 205, "Invalid folder")
            "folders/delete.php" -> folders.remove(id)?.let { call.json(mapOf("deleted" to id)) } ?: error(call, 205, "Invalid folder")
            "tasks/get.php" -> call.json(listOf(mapOf("num" to tasks.size, "total" to tasks.size)) + tasks.values)
            "tasks/add.php" -> call.json(MAPPER.readTree(params["tasks"]).map { addTask(it as ObjectNode) })
            "tasks/edit.php" -> call.json(MAPPER.readTree(params["tasks"]).map { edit ->
                tasks[edit.path("id").asInt()]?.setAll<ObjectNode>(edit as ObjectNode)?.put("modified", seconds())
                    ?: mapOf("errorCode" to 605, "errorDesc" to "Invalid task", "id" to edit.path("id"))
            })
            "tasks/delete.php" -> call.json(MAPPER.readTree(params["tasks"]).map { it.asInt() }.filter { tasks.remove(it) != null })
            else -> error(call, 4, "Unknown call", 404)
        }
    }

    private fun error(call: Call, code: Int, desc: String, status: Int = 200) = call.json(mapOf("errorCode" to code, "errorDesc" to desc), status)

    private fun seconds() = System.currentTimeMillis() / 1000

    @Synchronized
    fun newAccessToken(): String = UUID.randomUUID().toString().also { accessTokens.add(it) }

    @Synchronized
    fun newRefreshToken(): String = UUID.randomUUID().toString().also { refreshTokens.add(it) }

    @Synchronized
    fun addFolder(name: String): ObjectNode = MAPPER.createObjectNode().put("id", ++lastId).put("name", name)
        .put("private", 0).put("archived", 0).put("ord", folders.size + 1).also { folders[lastId] = it }

    /** Adds a task as add.php does (title, folder, duedate, completed, note, … as given). */
    @Synchronized
    fun addTask(task: ObjectNode): ObjectNode = task.put("id", ++lastId).put("modified", seconds()).put("added", seconds())
        .also { if (!it.has("completed")) it.put("completed", 0); tasks[lastId] = it }
}
