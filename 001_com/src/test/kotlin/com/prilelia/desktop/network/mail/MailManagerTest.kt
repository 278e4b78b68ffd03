package com.prilelia.desktop.network.mail

import app.content.UiUtils
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.GreenMailUtil
import com.icegreen.greenmail.util.ServerSetup
import com.prilelia.desktop.TestFx
import com.prilelia.desktop.foundation.MailAuthException
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.view.mails.MailComposerHelper
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.persistency.TestDatabase
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.net.ServerSocket
import java.util.ResourceBundle
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import javafx.application.Platform
import javafx.scene.control.Button
import javafx.scene.web.HTMLEditor
import javafx.stage.Stage
import javafx.stage.Window
import javax.mail.internet.MimeMessage
import javax.mail.Flags
import javax.mail.Folder

/** The mail jobs as the Controller and the mail view run them through MailManager, against GreenMail on loopback. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MailManagerTest {

    private lateinit var greenMail: GreenMail
    private lateinit var smtp: ServerSetup
    private lateinit var account: MailAccount

    private fun freePort() = ServerSocket(0).use { it.localPort }

    @BeforeAll
    fun start() {
        TestFx.start()
        Platform.setImplicitExit(false)
        TestDatabase.open()
        smtp = ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP)
        val imap = ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_IMAP)
        greenMail = GreenMail(arrayOf(smtp, imap))
        greenMail.start()
        greenMail.setUser("anna@example.test", "anna", "secret")

        // as IMAPLoginController.onSignIn fills and stores the account
        account = MailAccount()
        account.emailaddress = "Anna <anna@example.test>"
        account.username = "anna"
        account.setPassword(UiUtils<String>(), "secret")
        account.imapHost = "127.0.0.1"
        account.imapPort = imap.port
        account.name = "anna@127.0.0.1:" + imap.port
        account.accountType = MailAccount.MailAccountType.IMAP
        account.smtpHost = "127.0.0.1"
        account.smtpPort = smtp.port
        account.smtpUsername = "anna"
        account.smtpPassword = "secret"
        account.setSync(true)
        MailManager.mailStorage.accountStore.save(account)
    }

    @AfterAll
    fun stop() {
        MailManager.getSyncAdapterFor(account).close2()
        greenMail.stop()
    }

    private fun <T> onFx(action: () -> T): T {
        val task = FutureTask(action)
        Platform.runLater(task)
        return task.get(30, TimeUnit.SECONDS)
    }

    private fun awaitReceived(subject: String): MimeMessage {
        val until = System.currentTimeMillis() + 30000
        while (System.currentTimeMillis() < until) {
            greenMail.receivedMessages.firstOrNull { it.subject == subject }?.let { return it }
            Thread.sleep(200)
        }
        throw AssertionError("GreenMail received no mail \"$subject\"")
    }

    private fun textOf(part: javax.mail.Part): String = when (val content = part.content) {
        is String -> content
        is javax.mail.Multipart -> (0 until content.count).joinToString("\n") { textOf(content.getBodyPart(it)) }
        else -> ""
    }

    private fun syncAndFind(subject: String): MailMessage? {
        MailManager.syncMails(null, MailSyncOptions(false, false))
        return ArrayList(MailManager.mailStorage.messages.items).firstOrNull { it?.subject == subject }
    }

    @Test
    fun syncStoresTheMessageOfTheServerWithItsBody() {
        GreenMailUtil.sendTextEmail("anna@example.test", "bert@example.test", "Fetch me", "The body of the mail", smtp)
        assertTrue(greenMail.waitForIncomingEmail(5000, 1))

        val stored = syncAndFind("Fetch me")
        assertNotNull(stored, "the synced message is stored")
        assertTrue(stored!!.mailFrom!!.contains("bert@example.test"), stored.mailFrom)
        val inbox = MailManager.mailStorage.labelMessages.getMessageLabels(stored)
        assertTrue(inbox.any { it.isInboxFolder }, "linked to the inbox")

        MailManager.syncMails(null, MailSyncOptions(false, false))
        assertEquals(1, ArrayList(MailManager.mailStorage.messages.items).count { it?.subject == "Fetch me" }, "a second sync adds no copy")

        val loaded = MailManager.loadImapMessage(stored)
        assertTrue(loaded.isContentDownloaded)
        assertTrue(loaded.bodyPlain.orEmpty().contains("The body of the mail") || loaded.bodyHtml.orEmpty().contains("The body of the mail"),
                "body: " + loaded.bodyPlain + " / " + loaded.bodyHtml)
    }

    @Test
    fun quickReplyGoesOutOverSmtp() {
        val original = MailMessage()
        original.fkMailAccount = account.pk
        original.mailFrom = "Carl <carl@example.test>"
        original.subject = "Question"
        original.messageId = "<question-1@example.test>"

        MailManager.sendQuickReply(original, "<p>The answer</p>")

        val sent = awaitReceived("Re: Question")
        assertEquals("carl@example.test", (sent.getRecipients(javax.mail.Message.RecipientType.TO)[0] as javax.mail.internet.InternetAddress).address)
        assertTrue(textOf(sent).contains("The answer"))
        assertEquals("<question-1@example.test>", sent.getHeader("In-Reply-To")[0])
        assertTrue(original.answered)
    }

    @Test
    fun markingAsReadReachesTheServer() {
        GreenMailUtil.sendTextEmail("anna@example.test", "dora@example.test", "Read me", "Unread so far", smtp)
        assertTrue(greenMail.waitForIncomingEmail(5000, 1))
        val stored = syncAndFind("Read me")!!
        assertTrue(!stored.seen)

        MailManager.setMessagesSeen(listOf(stored), true)

        val store = greenMail.imap.createStore()
        store.connect("anna", "secret")
        var seen = false
        val until = System.currentTimeMillis() + 30000
        while (!seen && System.currentTimeMillis() < until) {
            Thread.sleep(200)
            val folder = store.getFolder("INBOX")
            folder.open(Folder.READ_ONLY)
            seen = folder.messages.first { it.subject == "Read me" }.isSet(Flags.Flag.SEEN)
            folder.close(false)
        }
        store.close()
        assertTrue(seen, "the server has the message as read")
    }

    @Test
    fun composerSendsOverSmtp() {
        val context = LayoutContext(ResourceBundle.getBundle("bundles.lang"), null, null)
        onFx { MailComposerHelper.openNewMail(account.pk, context, "Eve <eve@example.test>", "From the composer", "<p>Composed body</p>") }
        val stage = onFx { Window.getWindows().filterIsInstance<Stage>().first { it.title == context.bundle.getString("sendasemail") } }
        val until = System.currentTimeMillis() + 30000
        while (!onFx { (stage.scene.lookup("#htmlEditor") as HTMLEditor).htmlText.contains("Composed body") }) {
            assertTrue(System.currentTimeMillis() < until, "the composer shows the body")
            Thread.sleep(200)
        }

        onFx { (stage.scene.lookup("#buttonSend") as Button).fire() }

        val sent = awaitReceived("From the composer")
        assertEquals("eve@example.test", (sent.getRecipients(javax.mail.Message.RecipientType.TO)[0] as javax.mail.internet.InternetAddress).address)
        assertTrue((sent.from[0] as javax.mail.internet.InternetAddress).address == "anna@example.test")
        assertTrue(textOf(sent).contains("Composed body"))
    }

    @Test
    fun aRefusedLoginIsReportedAsMailAuthException() {
        val wrong = MailAccount()
        wrong.emailaddress = "anna@example.test"
        wrong.username = "anna"
        wrong.setPassword(UiUtils<String>(), "wrong")
        wrong.imapHost = account.imapHost
        wrong.imapPort = account.imapPort
        wrong.name = "wrong password"
        wrong.accountType = MailAccount.MailAccountType.IMAP
        wrong.setSync(false)
        MailManager.mailStorage.accountStore.save(wrong)

        // what Controller.onSyncEmails shows as the login error of the account
        assertThrows(MailAuthException::class.java) { MailManager.syncAccountNow(wrong) }
    }
}
