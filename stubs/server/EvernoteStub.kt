// Stands in for Evernote (www.evernote.com): the OAuth 1 sign-in (/oauth gives a request token, /OAuth.action sends
// the browser straight back to oauth_callback with a verifier, /oauth with the verifier gives an access token; no
// signature check), then the Thrift services over HTTP POST with the Evernote SDK's own TBinaryProtocol: UserStore
// (/edam/user: getUser, getNoteStoreUrl) and NoteStore (getSyncState, listNotebooks, getFilteredSyncChunk, getNote,
// updateNote). Notebooks and notes are kept in memory with update sequence numbers; every call needs a token given
// out here. A new account has its default notebook with one welcome note.
package com.prilelia.stubs

import com.evernote.edam.error.EDAMErrorCode
import com.evernote.edam.error.EDAMNotFoundException
import com.evernote.edam.error.EDAMUserException
import com.evernote.edam.notestore.SyncChunk
import com.evernote.edam.notestore.SyncState
import com.evernote.edam.type.Note
import com.evernote.edam.type.Notebook
import com.evernote.edam.type.User
import com.evernote.thrift.TApplicationException
import com.evernote.thrift.protocol.TBinaryProtocol
import com.evernote.thrift.protocol.TField
import com.evernote.thrift.protocol.TList
import com.evernote.thrift.protocol.TMessage
import com.evernote.thrift.protocol.TMessageType
import com.evernote.thrift.protocol.TProtocolUtil
import com.evernote.thrift.protocol.TStruct
import com.evernote.thrift.protocol.TType
import com.evernote.thrift.transport.TTransport
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class EvernoteStub : Stub {
    override val routes = listOf("www.evernote.com/")

    val user = User().apply { id = 1001; username = "prilelia"; name = "PrileLia User"; shardId = "s1" }

    /** The notebooks and notes by guid; each change takes the next update sequence number of the account. */
    val notebooks = LinkedHashMap<String, Notebook>()
    val notes = LinkedHashMap<String, Note>()
    var updateCount = 0
        private set

    private val requestTokens = ConcurrentHashMap<String, String>()
    private val verifiers = ConcurrentHashMap<String, String>()
    private val accessTokens = ConcurrentHashMap.newKeySet<String>()

    init {
        val notebook = addNotebook("${user.username}'s notebook")
        addNote(notebook.guid, "Welcome to Evernote", "Notes you keep here show in PrileLia.")
    }

    override fun handle(call: Call) {
        when (call.path) {
            "/oauth" -> {
                val oauth = Call.decodeForm(call.header("Authorization")?.removePrefix("OAuth ")?.replace("\"", "")?.replace(", ", "&"))
                val token = UUID.randomUUID().toString()
                if (oauth["oauth_verifier"] == null) {
                    requestTokens[token] = oauth["oauth_callback"] ?: return call.respond(400)
                    call.respond(200, "oauth_token=$token&oauth_token_secret=${UUID.randomUUID()}&oauth_callback_confirmed=true".toByteArray(), "text/plain")
                } else if (verifiers.remove(oauth["oauth_verifier"]) == oauth["oauth_token"]) {
                    call.respond(200, "oauth_token=${newAccessToken()}&oauth_token_secret=&edam_shard=${user.shardId}&edam_userId=${user.id}".toByteArray(), "text/plain")
                } else call.respond(401)
            }
            "/OAuth.action" -> {
                val token = call.query["oauth_token"] ?: return call.respond(400)
                val callback = requestTokens.remove(token) ?: return call.respond(404)
                val verifier = UUID.randomUUID().toString().also { verifiers[it] = token }
                call.redirect(callback + (if ('?' in callback) "&" else "?") + "oauth_token=$token&oauth_verifier=$verifier")
            }
            "/edam/user", NOTE_STORE_PATH -> thrift(call)
            else -> call.respond(404)
        }
    }

    /** Answers one Thrift call: reads the method and its arguments, writes the reply (field 0) or the exception. */
    @Synchronized
    private fun thrift(call: Call) {
        val out = ByteArrayOutputStream()
        val protocol = TBinaryProtocol(Transport(call.body, out))
        val message = protocol.readMessageBegin()
        println("Evernote stand-in: " + message.name)
        val args = HashMap<Short, Any>()
        protocol.readStructBegin()
        while (true) {
            val field = protocol.readFieldBegin()
            if (field.type == TType.STOP) break
            args[field.id] = when {
                field.type == TType.STRING -> protocol.readString()
                field.type == TType.I32 -> protocol.readI32()
                field.type == TType.BOOL -> protocol.readBool()
                message.name == "updateNote" -> Note().apply { read(protocol) }
                else -> TProtocolUtil.skip(protocol, field.type)
            }
        }
        protocol.readMessageEnd()
        val result: Any? = if (args[1] !in accessTokens) EDAMUserException(EDAMErrorCode.INVALID_AUTH) else when (message.name) {
            "getUser" -> user
            "getNoteStoreUrl" -> "https://www.evernote.com$NOTE_STORE_PATH"
            "getSyncState" -> SyncState(System.currentTimeMillis(), 0, updateCount)
            "listNotebooks" -> notebooks.values.toList()
            "getFilteredSyncChunk" -> syncChunk(args[2] as Int, args[3] as Int)
            "getNote" -> notes[args[2]]?.let { note -> Note(note).apply { if (args[3] != true) content = null } }
                ?: EDAMNotFoundException().apply { identifier = "Note.guid"; key = args[2] as String? }
            "updateNote" -> (args[2] as Note).let { note -> notes[note.guid]?.let { update(note) } ?: EDAMNotFoundException().apply { identifier = "Note.guid"; key = note.guid } }
            else -> null
        }
        protocol.writeMessageBegin(TMessage(message.name, if (result == null) TMessageType.EXCEPTION else TMessageType.REPLY, message.seqid))
        if (result == null) TApplicationException(TApplicationException.UNKNOWN_METHOD, "Invalid method name: '${message.name}'").write(protocol)
        else {
            protocol.writeStructBegin(TStruct(message.name + "_result"))
            when (result) {
                is EDAMUserException -> { protocol.writeFieldBegin(TField("userException", TType.STRUCT, 1)); result.write(protocol) }
                is EDAMNotFoundException -> { protocol.writeFieldBegin(TField("notFoundException", TType.STRUCT, 3)); result.write(protocol) }
                is String -> { protocol.writeFieldBegin(TField("success", TType.STRING, 0)); protocol.writeString(result) }
                is List<*> -> {
                    protocol.writeFieldBegin(TField("success", TType.LIST, 0))
                    protocol.writeListBegin(TList(TType.STRUCT, result.size))
                    result.forEach { (it as Notebook).write(protocol) }
                }
                is User -> { protocol.writeFieldBegin(TField("success", TType.STRUCT, 0)); result.write(protocol) }
                is SyncState -> { protocol.writeFieldBegin(TField("success", TType.STRUCT, 0)); result.write(protocol) }
                is SyncChunk -> { protocol.writeFieldBegin(TField("success", TType.STRUCT, 0)); result.write(protocol) }
                is Note -> { protocol.writeFieldBegin(TField("success", TType.STRUCT, 0)); result.write(protocol) }
            }
            protocol.writeFieldStop()
        }
        call.respond(200, out.toByteArray(), "application/x-thrift")
    }

    /** The notes changed after [afterUSN] in USN order, at most [max]; without their content, as Evernote sends them. */
    private fun syncChunk(afterUSN: Int, max: Int): SyncChunk {
        // The filter argument of getFilteredSyncChunk is never read, and the chunk carries only
        // notes. Notebooks take update sequence numbers too but never come through a sync here,
        // unlike Evernote, whose SyncChunkFilter can also ask for notebooks and other kinds.
        val changed = notes.values.filter { it.updateSequenceNum > afterUSN }.sortedBy { it.updateSequenceNum }
        val chunk = changed.take(max).map { Note(it).apply { content = null } }
        return SyncChunk(System.currentTimeMillis(), updateCount).apply {
            notes = chunk
            chunkHighUSN = if (chunk.size < changed.size) chunk.last().updateSequenceNum else updateCount
        }
    }

    /** Stores the note's title and content, as updateNote does; @return the note without its content. */
    private fun update(note: Note): Note {
        // Only the title and content of the sent note are kept. Other fields, such as a changed
        // notebook guid or tags, are ignored here, unlike Evernote's updateNote, which applies
        // them too.
        val stored = notes[note.guid]!!
        stored.title = note.title
        if (note.isSetContent) stored.content = note.content
        stored.updated = System.currentTimeMillis()
        stored.updateSequenceNum = ++updateCount
        return Note(stored).apply { content = null }
    }

    /** A new access token of the user. */
    fun newAccessToken(): String = "S=${user.shardId}:U=${Integer.toHexString(user.id)}:${UUID.randomUUID()}".also { accessTokens.add(it) }

    @Synchronized
    fun addNotebook(name: String): Notebook = Notebook().apply {
        guid = UUID.randomUUID().toString()
        this.name = name
        isDefaultNotebook = notebooks.isEmpty()
        updateSequenceNum = ++updateCount
        notebooks[guid] = this
    }

    /** Adds a note of one paragraph of [text] to the notebook. */
    @Synchronized
    fun addNote(notebookGuid: String, title: String, text: String): Note = Note().apply {
        guid = UUID.randomUUID().toString()
        this.title = title
        content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\"><en-note><div>$text</div></en-note>"
        this.notebookGuid = notebookGuid
        created = System.currentTimeMillis()
        updated = created
        isActive = true
        updateSequenceNum = ++updateCount
        notes[guid] = this
    }

    /** Thrift's transport over the request body and the answer. */
    private class Transport(private val request: ByteArray, private val answer: ByteArrayOutputStream) : TTransport() {
        private var position = 0
        override fun isOpen() = true
        override fun open() {}
        override fun close() {}
        override fun read(buf: ByteArray, off: Int, len: Int): Int {
            val n = minOf(len, request.size - position)
            System.arraycopy(request, position, buf, off, n)
            position += n
            return n
        }

        override fun write(buf: ByteArray, off: Int, len: Int) = answer.write(buf, off, len)
    }

    companion object {
        const val NOTE_STORE_PATH = "/shard/s1/notestore"
    }
}
