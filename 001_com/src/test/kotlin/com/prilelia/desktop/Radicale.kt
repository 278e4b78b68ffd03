package com.prilelia.desktop

import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.nio.file.Files
import java.util.Base64

/**
 * Debian's Radicale on loopback, as stubs/radicale.sh starts it on a free port with a new data folder:
 * user "test", password "test", collections /test/calendar/, /test/tasks/ and /test/contacts/.
 */
class Radicale : AutoCloseable {
    /**
     * Binding port 0 picks a free loopback port; the socket is closed again so that Radicale can
     * bind it.
     */
    private val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
    val url = "http://127.0.0.1:$port/"
    private val process = ProcessBuilder("bash", "../stubs/radicale.sh", "$port", Files.createTempDirectory("radicale").toString())
        .inheritIO().start()

    init {
        // Polls every 100 ms for up to 30 s until a connection succeeds, and fails early if the
        // script has already exited.
        val end = System.currentTimeMillis() + 30_000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(process.isAlive && System.currentTimeMillis() < end) { "Radicale did not start" }
            Thread.sleep(100)
        }
    }

    /** The status and body of a plain request (GET, PUT, DELETE) to the path. */
    fun request(method: String, path: String, body: String? = null): Pair<Int, String> {
        val connection = URL(url + path.removePrefix("/")).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("test:test".toByteArray()))
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "text/calendar; charset=utf-8")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        val status = connection.responseCode
        // HttpURLConnection throws on inputStream for a status of 400 or more, so the error stream
        // is read instead; a null error stream gives "".
        return status to ((if (status < 400) connection.inputStream else connection.errorStream)?.use { it.readBytes().toString(Charsets.UTF_8) } ?: "")
    }

    override fun close() {
        process.destroy()
        // Waits for the exit so the server is gone before the next test starts another one.
        process.waitFor()
    }
}
