// Stands in for Gmail's mail servers: imap.gmail.com:993 (IMAP over TLS) and smtp.gmail.com:587 (SMTP with STARTTLS),
// where the program signs in by SASL XOAUTH2 with an access token of the Google sign-in stand-in. GreenMail, on free
// loopback ports, keeps the mail (a mail sent to it lands in the addressee's INBOX): a small front on each port answers
// the greeting, the capabilities, STARTTLS and the XOAUTH2 sign-in itself (each logged), signs in to GreenMail as the
// token's user and hands every other command on. Gmail's FETCH items (X-GM-MSGID, X-GM-THRID, X-GM-LABELS), which
// GreenMail lacks, are taken out of the commands and answered in each FETCH response: ids from the message's UID,
// each message its own thread, no labels. The Gmail API answers a message (format=raw) by that id, in hex as the
// program keeps it, from the token's user's folders.
package com.prilelia.stubs

import com.icegreen.greenmail.configuration.GreenMailConfiguration
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread

class GmailStub(private val oauth: GoogleOAuthStub) : Stub {
    override val routes = listOf("www.googleapis.com/gmail/v1/users/me/messages/")

    /** GET messages/<id>: the message whose UID is the id (hex) in a folder of the token's user, its MIME text in "raw". */
    override fun handle(call: Call) {
        val user = greenMail.managers.userManager.getUserByEmail(oauth.user(call) ?: return)
        val id = call.path.substringAfterLast('/')
        val message = id.toLongOrNull(16)?.let { uid -> user?.let { greenMail.managers.imapHostManager.listMailboxes(it, "*") }.orEmpty()
            .firstNotNullOfOrNull { it.getMessage(uid) } } ?: return call.respond(404)
        val raw = java.io.ByteArrayOutputStream().also { message.mimeMessage.writeTo(it) }.toByteArray()
        call.json(mapOf("id" to id, "threadId" to id, "raw" to Base64.getUrlEncoder().encodeToString(raw)))
    }

    /** GreenMail's SMTP: a mail sent here (e.g. GreenMailUtil.sendTextEmail) is delivered to the user. */
    val smtp = ServerSetup(ServerSocket(0).use { it.localPort }, "127.0.0.1", ServerSetup.PROTOCOL_SMTP)
    private val imap = ServerSetup(ServerSocket(0).use { it.localPort }, "127.0.0.1", ServerSetup.PROTOCOL_IMAP)

    /** The mail store; any login is taken (the fronts check the tokens), a user is made at the first login or mail. */
    val greenMail = GreenMail(arrayOf(smtp, imap)).withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication())
    private val listeners = ArrayList<ServerSocket>()

    override fun start() {
        greenMail.start()
        listen(StubServer.ssl.serverSocketFactory.createServerSocket(993, 50, LOOPBACK)) { imapSession(it) }
        listen(ServerSocket(587, 50, LOOPBACK)) { smtpSession(it) }
    }

    override fun stop() {
        listeners.forEach { it.close() }
        greenMail.stop()
    }

    private fun listen(server: ServerSocket, session: (Socket) -> Unit) {
        listeners.add(server)
        thread(isDaemon = true) {
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (e: Exception) { break }
                thread(isDaemon = true) { socket.use { try { session(it) } catch (e: Exception) { println("gmail stand-in: $e") } } }
            }
        }
    }

    /** The user of an XOAUTH2 response ("user=NAME^Aauth=Bearer TOKEN^A^A", base 64) whose token the sign-in gave out. */
    private fun userOf(response: String): String? {
        val fields = String(Base64.getDecoder().decode(response.trim())).split('\u0001')
        return oauth.userOf(fields.firstOrNull { it.startsWith("auth=") }?.substringAfter(' ') ?: return null)
    }

    private fun imapSession(client: Socket) {
        val input = client.getInputStream()
        val output = client.getOutputStream()
        output.line("* OK Gimap stand-in ready")
        while (true) {
            val line = input.line() ?: return
            println("gmail stand-in imap: $line")
            val (tag, command, argument) = (line.split(' ', limit = 3) + "").let { Triple(it[0], it[1].uppercase(), it.getOrElse(2) { "" }) }
            when {
                command == "CAPABILITY" -> output.line("* CAPABILITY IMAP4rev1 SASL-IR AUTH=XOAUTH2\r\n$tag OK CAPABILITY completed")
                command == "AUTHENTICATE" && argument.uppercase().startsWith("XOAUTH2") -> {
                    val user = userOf(argument.substringAfter(' ', "").ifEmpty { output.line("+ "); input.line() ?: return })
                        ?: return output.line("$tag NO [AUTHENTICATIONFAILED] Invalid credentials (Failure)")
                    val store = Socket(LOOPBACK, imap.port)
                    store.getInputStream().line()
                    store.getOutputStream().line("a LOGIN \"$user\" token")
                    while (store.getInputStream().line()?.startsWith("a ") == false) continue
                    output.line("$tag OK $user authenticated (Success)")
                    return store.use { relay(client, it) }
                }
                command == "LOGOUT" -> return output.line("* BYE\r\n$tag OK LOGOUT completed")
                else -> output.line("$tag BAD not before the sign-in")
            }
        }
    }

    /** Hands the signed-in IMAP session on to GreenMail, with Gmail's FETCH items taken out and answered. */
    private fun relay(client: Socket, store: Socket) {
        thread(isDaemon = true) {
            val input = client.getInputStream()
            val output = store.getOutputStream()
            try {
                while (true) {
                    val line = input.line(true) ?: break
                    output.raw(if (line.contains(" FETCH ", true)) line.replace(GMAIL_ITEM, "").replace("( ", "(").replace(" )", ")").replace("()", "(UID)") else line)
                }
            } catch (e: Exception) {
            }
            store.close()
        }
        val input = store.getInputStream()
        val output = client.getOutputStream()
        while (true) {
            val line = input.line(true) ?: break
            output.raw(FETCH_RESPONSE.find(line)?.let {
                val id = UID.find(line)?.groupValues?.get(1) ?: it.groupValues[1]
                line.replaceRange(it.range, it.value + "X-GM-MSGID $id X-GM-THRID $id X-GM-LABELS () ")
            } ?: line)
        }
    }

    private fun smtpSession(plain: Socket) {
        var client = plain
        var input = plain.getInputStream()
        var output = plain.getOutputStream()
        output.line("220 smtp.gmail.com ESMTP stand-in")
        while (true) {
            val line = input.line() ?: return
            println("gmail stand-in smtp: $line")
            val command = line.substringBefore(' ').uppercase()
            when {
                command == "EHLO" || command == "HELO" ->
                    output.line("250-smtp.gmail.com at your service\r\n" + if (client is SSLSocket) "250 AUTH XOAUTH2" else "250 STARTTLS")
                command == "STARTTLS" -> {
                    output.line("220 2.0.0 Ready to start TLS")
                    client = (StubServer.ssl.socketFactory.createSocket(plain, null, plain.port, true) as SSLSocket).apply { useClientMode = false }
                    input = client.getInputStream()
                    output = client.getOutputStream()
                }
                command == "AUTH" && client is SSLSocket -> {
                    val user = userOf(line.split(' ').getOrNull(2) ?: run { output.line("334 "); input.line() ?: return })
                    if (user == null) {
                        output.line("535 5.7.8 Username and Password not accepted")
                        continue
                    }
                    val store = Socket(LOOPBACK, smtp.port)
                    store.getInputStream().line()
                    store.getOutputStream().line("EHLO smtp.gmail.com")
                    while (store.getInputStream().line()?.startsWith("250 ") == false) continue
                    output.line("235 2.7.0 Accepted")
                    thread(isDaemon = true) { try { client.getInputStream().transferTo(store.getOutputStream()) } catch (e: Exception) { }; store.close() }
                    return store.use { it.getInputStream().transferTo(output) }
                }
                command == "QUIT" -> return output.line("221 2.0.0 closing connection")
                else -> output.line("530 5.7.0 Must issue a STARTTLS command and sign in first")
            }
        }
    }

    companion object {
        private val LOOPBACK = InetAddress.getByName("127.0.0.1")
        private val GMAIL_ITEM = Regex("X-GM-(MSGID|THRID|LABELS) ?", RegexOption.IGNORE_CASE)
        private val FETCH_RESPONSE = Regex("^\\* (\\d+) FETCH \\(")
        private val UID = Regex("\\bUID (\\d+)")

        /** One line, without its CRLF unless [withEnd], read byte by byte (nothing is read ahead of a STARTTLS), or null at the end. */
        private fun InputStream.line(withEnd: Boolean = false): String? {
            val bytes = java.io.ByteArrayOutputStream()
            while (true) {
                val b = read()
                if (b < 0) return if (bytes.size() == 0) null else bytes.toString(Charsets.ISO_8859_1)
                if (b == '\n'.code) return if (withEnd) bytes.toString(Charsets.ISO_8859_1) + "\n" else bytes.toString(Charsets.ISO_8859_1).removeSuffix("\r")
                bytes.write(b)
            }
        }

        private fun OutputStream.line(text: String) = raw("$text\r\n")

        private fun OutputStream.raw(text: String) {
            write(text.toByteArray(Charsets.ISO_8859_1))
            flush()
        }
    }
}
