// Stands in for the mail autoconfig of the IMAP/POP3 e-mail/password dialog: the domain's own
// autoconfig.<domain>/mail/config-v1.1.xml and Thunderbird's database live.mozillamessaging.com/autoconfig/v1.1/<domain>,
// both answering the clientConfig file of the domain in files/autoconfig/ (stubmail.example: the GreenMail of
// stubs/greenmail.sh on 127.0.0.1).
package com.prilelia.stubs

import java.io.File

class MailAutoconfigStub : Stub {
    override val routes = listOf("live.mozillamessaging.com/autoconfig/v1.1/") + HOSTS.filter { it.startsWith("autoconfig.") }.map { "$it/mail/config-v1.1.xml" }

    override fun handle(call: Call) {
        val domain = if (call.path.startsWith("/autoconfig/")) call.path.substringAfterLast('/')
            else call.header("Host").orEmpty().substringBefore(':').removePrefix("autoconfig.")
        val file = File(FILES, "autoconfig/$domain.xml")
        if (file.isFile) call.respond(200, file.readBytes(), "text/xml; charset=utf-8") else call.respond(404)
    }
}
