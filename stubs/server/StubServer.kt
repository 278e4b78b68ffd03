// Stands in for the Internet: one server on loopback 443 (HTTPS) and 80 (HTTP) that answers the fixed outside
// hosts of the program, each through the stand-in (a Stub) listed in Stubs.kt for that host and path.
// The JVM of the program and the JVM of this server get the same two options:
//   -Djdk.net.hosts.file=<hosts file>          maps every name of HOSTS (and this machine's name) to 127.0.0.1
//   -Djavax.net.ssl.trustStore=<trust store>   holds the certificate of the stand-ins (every name of HOSTS as a SAN)
// The server writes both files at start (keytool of the running JDK), with the key store and the certificate as PEM
// (for curl --cacert) beside the trust store, and writes them again when HOSTS has changed.
package com.prilelia.stubs

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** One stand-in of an outside service. */
interface Stub {
    /** "host/path-prefix" of the requests it answers, e.g. "www.googleapis.com/calendar/v3/" ("host/" for all). */
    val routes: List<String>

    /** Answers one request. */
    fun handle(call: Call)

    /** Starts listeners of its own (other protocols than HTTP); the HTTP stand-ins have none. */
    fun start() {}

    fun stop() {}
}

/** One request to a stand-in and its answer. */
class Call(val exchange: HttpExchange) {
    val method: String = exchange.requestMethod
    val path: String = exchange.requestURI.rawPath
    val query: Map<String, String> = decodeForm(exchange.requestURI.rawQuery)
    val body: ByteArray by lazy { exchange.requestBody.readAllBytes() }
    val form: Map<String, String> by lazy { decodeForm(String(body)) }
    val json: JsonNode by lazy { MAPPER.readTree(body) }

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    fun respond(code: Int, body: ByteArray = ByteArray(0), contentType: String = "application/json; charset=utf-8") {
        exchange.responseHeaders.set("Content-Type", contentType)
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    fun json(value: Any, code: Int = 200) = respond(code, MAPPER.writeValueAsBytes(value))

    fun redirect(location: String) {
        exchange.responseHeaders.set("Location", location)
        respond(302)
    }

    companion object {
        fun decodeForm(text: String?): Map<String, String> = text.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
    }
}

val MAPPER = ObjectMapper()

/** The time now as the Google APIs write it (RFC 3339, milliseconds, UTC). */
fun now(): String = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(Instant.now())

/** The page of [items] that [pageToken] (made here, an offset) points at, and the token of the next page or null. */
fun <T> page(items: List<T>, size: Int, pageToken: String?): Pair<List<T>, String?> {
    val from = pageToken?.removePrefix("p")?.toIntOrNull() ?: 0
    val to = minOf(items.size, from + size)
    return items.subList(minOf(from, to), to) to (if (to < items.size) "p$to" else null)
}

/** Every fixed outside name the program reaches (hosted-services.md, 0.6): the hosts file and the certificate cover them. */
val HOSTS = listOf(
    "accounts.google.com", "oauth2.googleapis.com", "openidconnect.googleapis.com", "www.googleapis.com",
    "people.googleapis.com", "www.google.com", "picasaweb.google.com", "www.gravatar.com",
    "login.microsoftonline.com", "outlook.office365.com", "graph.microsoft.com", "outlook.com",
    "api.toodledo.com", "www.evernote.com",
    "www.appvendor.example", "appserver.example", "www.prilelia.com", "www.vendor.example", "stats.vendor.example",
    "www.app.example", "weather-search.example", "www.publiccalendars.example", "parser.example",
    "api.planner.example", "live.mozillamessaging.com",
    "stubmail.example", "autoconfig.stubmail.example", "mail.stubmail.example", "autodiscover.stubmail.example",
    "api.openweathermap.org", "openweathermap.org", "downloads.example", "pushserver.example",
    "imap.gmail.com", "smtp.gmail.com")

/** The stand-ins on loopback; [start] opens them. */
class StubServer(val stubs: List<Stub> = allStubs()) {
    private val servers = ArrayList<HttpServer>()

    inline fun <reified T : Stub> stub(): T = stubs.filterIsInstance<T>().first()

    fun start(): StubServer {
        val trustStore = File(System.getProperty("javax.net.ssl.trustStore") ?: error("-Djavax.net.ssl.trustStore missing"))
        val keyStore = writeFiles(File(System.getProperty("jdk.net.hosts.file") ?: error("-Djdk.net.hosts.file missing")), trustStore)
        val keys = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, PASSWORD) } }
        ssl = SSLContext.getInstance("TLS")
        ssl.init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, PASSWORD) }.keyManagers, null, null)
        val loopback = InetAddress.getByName("127.0.0.1")
        val https = HttpsServer.create(InetSocketAddress(loopback, 443), 0)
        https.httpsConfigurator = HttpsConfigurator(ssl)
        for (server in listOf(https, HttpServer.create(InetSocketAddress(loopback, 80), 0))) {
            server.createContext("/") { dispatch(Call(it)) }
            server.executor = Executors.newCachedThreadPool()
            server.start()
            servers.add(server)
        }
        stubs.forEach { it.start() }
        return this
    }

    fun stop() {
        stubs.forEach { it.stop() }
        servers.forEach { it.stop(0) }
    }

    private fun dispatch(call: Call) {
        try {
            val target = (call.header("Host") ?: "").substringBefore(':').lowercase() + call.path
            val stub = stubs.flatMap { stub -> stub.routes.filter { target.startsWith(it) }.map { it to stub } }
                .maxByOrNull { it.first.length }?.second
            if (stub == null) call.respond(404) else stub.handle(call)
        } catch (e: Exception) {
            e.printStackTrace()
            call.respond(500, e.toString().toByteArray(), "text/plain")
        } finally {
            call.exchange.close()
        }
    }

    companion object {
        /** The TLS of the stand-ins (their key store), for stand-ins with listeners of their own; set by [start]. */
        lateinit var ssl: SSLContext

        private val PASSWORD = "changeit".toCharArray()

        /** Writes the hosts file, key store, trust store and PEM unless they are there for the same HOSTS; @return the key store. */
        fun writeFiles(hostsFile: File, trustStore: File): File {
            val dir = trustStore.absoluteFile.parentFile.apply { mkdirs() }
            val keyStore = File(dir, "stubs-key.p12")
            val hostName = ProcessBuilder("hostname").start().inputStream.bufferedReader().readText().trim()
            val hosts = (listOf("localhost", hostName) + HOSTS).joinToString("") { "127.0.0.1 $it\n" }
            if (keyStore.exists() && trustStore.exists() && hostsFile.exists() && hostsFile.readText() == hosts) return keyStore
            listOf(keyStore, trustStore).forEach { it.delete() }
            val pem = File(dir, "stubs-cert.pem")
            keytool("-genkeypair", "-alias", "stubs", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=PrileLia stand-ins", "-ext", "SAN=" + HOSTS.joinToString(",") { "dns:$it" },
                "-keystore", keyStore.path, "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit")
            keytool("-exportcert", "-rfc", "-alias", "stubs", "-keystore", keyStore.path, "-storepass", "changeit", "-file", pem.path)
            keytool("-importcert", "-noprompt", "-alias", "stubs", "-file", pem.path,
                "-keystore", trustStore.path, "-storetype", "JKS", "-storepass", "changeit")
            hostsFile.absoluteFile.parentFile.mkdirs()
            hostsFile.writeText(hosts)
            return keyStore
        }

        private fun keytool(vararg args: String) {
            val process = ProcessBuilder(listOf(System.getProperty("java.home") + "/bin/keytool") + args).inheritIO().start()
            check(process.waitFor() == 0) { "keytool ${args[0]} failed" }
        }
    }
}

/** Starts the stand-ins until the process ends. */
fun main() {
    StubServer().start()
    println("Stand-ins listening on 127.0.0.1:443 and :80")
}
