// Stands in for the vendor's push server (pushserver.example:4998, plain TCP; each frame is a 4-byte big-endian length
// and UTF-8 JSON), on its own listener on 127.0.0.1:4998. A client that sends {} gets a new {"clientID"}; one that
// sends its {"clientID"} is known again. The connection stays open; keep-alives ({}) are read and confirmations
// ({"confirmed":true}) counted. A POST of a frame to pushserver.example/push[?clientID=] pushes it to the connected
// clients (to that one), e.g. {} for a quick sync or {"action":"licenseupdated"} for the licence check.
package com.prilelia.stubs

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

class PushServerStub : Stub {
    override val routes = listOf("pushserver.example/push")

    /** The connected clients, by their client id. */
    val clients = ConcurrentHashMap<String, Socket>()

    /** The confirmations the clients sent for the frames pushed to them. */
    val confirmations = AtomicInteger()

    private var server: ServerSocket? = null

    override fun start() {
        val server = ServerSocket(4998, 50, InetAddress.getByName("127.0.0.1")).also { this.server = it }
        thread(isDaemon = true, name = "PushServerStub") {
            while (true) {
                val socket = try { server.accept() } catch (e: IOException) { break }
                thread(isDaemon = true) { serve(socket) }
            }
        }
    }

    override fun stop() {
        server?.close()
        clients.values.forEach { it.close() }
    }

    private fun serve(socket: Socket) {
        val input = DataInputStream(socket.getInputStream())
        try {
            val known = MAPPER.readTree(read(input)).path("clientID").textValue()
            val id = known ?: UUID.randomUUID().toString()
            clients[id] = socket
            if (known == null) send(socket, """{"clientID":"$id"}""")
            while (true) {
                if (MAPPER.readTree(read(input)).path("confirmed").asBoolean()) confirmations.incrementAndGet()
            }
        } catch (e: IOException) {
            clients.values.remove(socket)
        }
    }

    private fun read(input: DataInputStream): ByteArray = ByteArray(input.readInt()).also { input.readFully(it) }

    private fun send(socket: Socket, frame: String) {
        val bytes = frame.toByteArray()
        synchronized(socket) { DataOutputStream(socket.getOutputStream()).run { writeInt(bytes.size); write(bytes); flush() } }
    }

    /** Pushes the frame to the connected clients, or to the one with [clientId]; @return how many got it. */
    fun push(frame: String, clientId: String? = null): Int {
        val targets = if (clientId != null) listOfNotNull(clients[clientId]) else clients.values.toList()
        targets.forEach { send(it, frame) }
        return targets.size
    }

    override fun handle(call: Call) = call.json(mapOf("sent" to push(String(call.body), call.query["clientID"])))
}
