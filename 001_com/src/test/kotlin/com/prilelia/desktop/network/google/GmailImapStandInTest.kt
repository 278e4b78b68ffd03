package com.prilelia.desktop.network.google

import app.content.UiUtils
import com.icegreen.greenmail.util.GreenMailUtil
import com.prilelia.desktop.TestFx
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.network.StandIns
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.persistency.TestDatabase
import com.prilelia.desktop.persistency.CalendarDataManager
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.prilelia.stubs.GmailStub
import com.prilelia.stubs.GoogleOAuthStub
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Tag
import org.junit.jupiter.api.Test
import java.util.Date
import java.util.ResourceBundle

/** A Google (IMAP) mail account receives and sends through MailManager on the Gmail stand-in (XOAUTH2 with the sign-in's token). */
@Tag("standins")
class GmailImapStandInTest {

    private val oauth = StandIns.server.stub<GoogleOAuthStub>()
    private val gmail = StandIns.server.stub<GmailStub>()

    /** The mail account of a Google sign-in, as GoogleMultiLoginController.saveAccount saves it with e-mail. */
    private fun signedIn(): MailAccount {
        // FX is started before the database and the account.
        TestFx.start()
        TestDatabase.open()
        val account = MailAccount()
        account.username = oauth.email
        account.name = oauth.email
        account.emailaddress = oauth.email
        account.setOauth2accesstoken(oauth.newAccessToken(), UiUtils<String>())
        account.oauth2expireson = Date(System.currentTimeMillis() + 3_600_000)
        account.setOauth2refreshtoken(oauth.newRefreshToken(), UiUtils<String>())
        account.oauth2tokentype = "Bearer"
        account.accountType = MailAccount.MailAccountType.GOOGLE_IMAP
        // Saved through the account store, so MailManager syncs and sends with it.
        MailManager.mailStorage.accountStore.save(account)
        return account
    }

    @Test
    fun receivesAndSends() {
        val account = signedIn()
        GreenMailUtil.sendTextEmail(oauth.email, "carl@example.test", "Hello Gmail", "Delivered to the stand-in", gmail.smtp)

        MailManager.syncAccountNow(account)
        // Exactly one copy of the mail after the sync.
        val received = ArrayList(MailManager.mailStorage.messages.items).single { it?.subject == "Hello Gmail" }

        MailManager.sendQuickReply(received, "<p>Sent back</p>")
        val until = System.currentTimeMillis() + 30000
        while (gmail.greenMail.receivedMessages.none { it.subject == "Re: Hello Gmail" }) {
            assertTrue(System.currentTimeMillis() < until, "the reply reaches the stand-in")
            Thread.sleep(200)
        }
    }

    @Test
    fun opensAMailWithItsBody() {
        val account = signedIn()
        GreenMailUtil.sendMessageBody(oauth.email, "carl@example.test", "Open me", "<p>An <b>HTML</b> body</p>", "text/html", gmail.smtp)
        MailManager.syncAccountNow(account)
        val received = ArrayList(MailManager.mailStorage.messages.items).single { it?.subject == "Open me" }

        // the mail view loads the body through the Gmail API
        val bundle = ResourceBundle.getBundle("bundles.lang")
        val actions = TestFx.noActions
        // The mail view gets a context around the data manager instance the sync used.
        val shown = TestFx.openMail(LayoutContext(bundle, CalendarDataManager.getInstance(bundle, null), actions), received, "An <b>HTML</b> body")
        assertTrue(shown.orEmpty().contains("An <b>HTML</b> body"), shown)
    }
}
