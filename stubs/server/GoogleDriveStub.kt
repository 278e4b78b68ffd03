// Stands in for the Google Drive API v3 (www.googleapis.com/drive/v3/files and /upload/drive/v3/files): folders
// found by the query the program sends (mimeType, name, parent, trashed) or made, files uploaded as
// multipart/related and read back with alt=media, kept in memory for the user of the Google sign-in stand-in.
package com.prilelia.stubs

import com.fasterxml.jackson.databind.node.ObjectNode
import java.util.UUID

class GoogleDriveStub(private val oauth: GoogleOAuthStub) : Stub {
    override val routes = listOf("www.googleapis.com/drive/v3/files", "www.googleapis.com/upload/drive/v3/files")

    /** The files and folders (name, mimeType, parents), by id. */
    val files = LinkedHashMap<String, ObjectNode>()

    /** The content of each file, by id. */
    val contents = HashMap<String, ByteArray>()

    @Synchronized
    override fun handle(call: Call) {
        if (oauth.user(call) == null) return
        val id = call.path.substringAfter("/files", "").removePrefix("/")
        when {
            id.isNotEmpty() -> {
                val file = files[id] ?: return call.respond(404)
                if (call.query["alt"] == "media") call.respond(200, contents[id] ?: ByteArray(0), file.path("mimeType").textValue())
                else call.json(file)
            }
            call.method == "GET" -> call.json(mapOf("files" to files.values.filter { matches(it, call.query["q"] ?: "") }))
            call.path.startsWith("/upload/") -> {
                // multipart/related: the JSON metadata, then the content
                val boundary = "--" + call.header("Content-Type")!!.substringAfter("boundary=").trim('"')
                val parts = String(call.body, Charsets.ISO_8859_1).split(boundary).drop(1).dropLast(1)
                    .map { it.substringAfter("\r\n\r\n").removeSuffix("\r\n") }
                val file = addFile(MAPPER.readTree(parts[0]) as ObjectNode, parts[1].toByteArray(Charsets.ISO_8859_1))
                call.json(file)
            }
            else -> call.json(addFile(call.json as ObjectNode, null))
        }
    }

    /** Stores a file (or folder, without content) under a new id; its parent is "root" when none is given. */
    @Synchronized
    fun addFile(metadata: ObjectNode, content: ByteArray?): ObjectNode {
        val id = UUID.randomUUID().toString().replace("-", "")
        metadata.put("id", id).put("trashed", false).put("webViewLink", "https://www.googleapis.com/drive/v3/files/$id?alt=media")
        if (!metadata.has("parents")) metadata.putArray("parents").add("root")
        files[id] = metadata
        content?.let { contents[id] = it }
        return metadata
    }

    /** Whether the file matches every "and" term of a Drive query of the program. */
    private fun matches(file: ObjectNode, query: String) = query.split(" and ").all { term ->
        val value = Regex("'((?:[^'\\\\]|\\\\.)*)'").find(term)?.groupValues?.get(1)?.replace("\\'", "'")
        when {
            term.startsWith("mimeType=") -> file.path("mimeType").textValue() == value
            term.startsWith("mimeType contains") -> file.path("mimeType").textValue().orEmpty().contains(value!!)
            term.startsWith("name=") -> file.path("name").textValue() == value
            term.endsWith(" in parents") -> file.path("parents").any { it.textValue() == value }
            term.startsWith("trashed=") -> file.path("trashed").asBoolean() == term.endsWith("true")
            else -> false
        }
    }
}
