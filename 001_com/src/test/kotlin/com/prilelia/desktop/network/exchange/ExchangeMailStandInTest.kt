package com.prilelia.desktop.network.exchange

import com.prilelia.desktop.TestFx
import com.prilelia.desktop.model.db.AccountManager
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.network.StandIns
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.network.mail.MailSyncOptions
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.persistency.TestDatabase
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.prilelia.stubs.ExchangeStub
import java.util.ResourceBundle
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Tag
import org.junit.jupiter.api.Test

/** The mail of an on-premises Exchange account through MailManager against the EWS stand-in: receive, read flag, send. */
@Tag("standins")
class ExchangeMailStandInTest {

    @AfterEach
    fun tearDown() {
        Database.getInstance().close3()
    }

    /** Adds the account as the Exchange mail dialog does (the host field takes the EWS URL); @return the main window's context. */
    private fun addAccount(ews: ExchangeStub): LayoutContext {
        val bundle = ResourceBundle.getBundle("bundles.lang")
        val data = TestDatabase.openCalendarData(bundle)
        val actions = TestFx.noActions
        return LayoutContext(bundle, data, actions).also { AccountManager.addMailExchangeAccount(ews.user, ews.password, "https://mail.stubmail.example/EWS/Exchange.asmx", it) }
    }

    private fun stored(subject: String): MailMessage? {
        MailManager.syncMails(null, MailSyncOptions(false, false))
        return ArrayList(MailManager.mailStorage.messages.items).firstOrNull { it?.subject == subject }
    }

    @Test
    fun receivesMarksReadAndSends() {
        val ews = StandIns.server.stub<ExchangeStub>()
        val box = ews.mailbox(ews.user)
        ews.insert(ews.user, "inbox", "<t:Message><t:Subject>Fetch me</t:Subject><t:Body BodyType=\"Text\">The body of the mail</t:Body>" +
                "<t:From><t:Mailbox><t:Name>Bert</t:Name><t:EmailAddress>bert@stubmail.example</t:EmailAddress></t:Mailbox></t:From><t:IsRead>false</t:IsRead></t:Message>")
        addAccount(ews)
        fun onServer(subject: String, field: String) = synchronized(box) {
            box.items.values.filter { ExchangeStub.child(it, "Subject")?.textContent == subject }.map { box.folderOf(it) + ":" + ExchangeStub.child(it, field)?.textContent }
        }

        val received = stored("Fetch me")!!
        assertTrue(!received.seen && received.mailFrom!!.contains("bert@stubmail.example"), received.mailFrom)

        MailManager.setMessagesSeen(listOf(received), true)
        val until = System.currentTimeMillis() + 30000
        while (onServer("Fetch me", "IsRead") != listOf("inbox:true") && System.currentTimeMillis() < until) Thread.sleep(200)
        assertEquals(listOf("inbox:true"), onServer("Fetch me", "IsRead"))

        val mail = MailMessage()
        mail.mailTo = ews.user
        mail.subject = "Note to self"
        mail.setBodyHtml("<p>Remember</p>")
        MailManager.send(MailManager.mailStorage.accountStore.items.single(), mail, null)
        assertEquals(setOf("sentitems:true", "inbox:false"), onServer("Note to self", "IsRead").toSet())
        assertTrue(stored("Note to self") != null)
    }

    @Test
    fun opensAMailWithItsBodyOnce() {
        val ews = StandIns.server.stub<ExchangeStub>()
        ews.insert(ews.user, "inbox", "<t:Message><t:Subject>Open me</t:Subject><t:Body BodyType=\"HTML\">&lt;p&gt;An &lt;b&gt;HTML&lt;/b&gt; body&lt;/p&gt;</t:Body></t:Message>")
        TestFx.start()
        val context = addAccount(ews)
        val shown = TestFx.openMail(context, stored("Open me")!!, "An <b>HTML</b> body")
        assertTrue(shown.orEmpty().contains("An <b>HTML</b> body"), shown)
        stored("Open me")
        assertEquals(1, ArrayList(MailManager.mailStorage.messages.items).count { it?.subject == "Open me" })
    }
}
