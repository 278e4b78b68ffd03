package com.prilelia.desktop.network.google

import app.content.UiUtils
import com.icegreen.greenmail.util.GreenMailUtil
import com.prilelia.desktop.TestFx
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.network.StandIns
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.persistency.TestDatabase
import com.prilelia.stubs.GmailStub
import com.prilelia.stubs.GoogleOAuthStub
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Tag
import org.junit.jupiter.api.Test
import java.util.Date

/** A Google (IMAP) mail account receives and sends through MailManager on the Gmail stand-in (XOAUTH2 with the sign-in's token). */
@Tag("standins")
class GmailImapStandInTest {

    @Test
    fun receivesAndSends() {
        TestFx.start()
        TestDatabase.open()
        val oauth = StandIns.server.stub<GoogleOAuthStub>()
        val gmail = StandIns.server.stub<GmailStub>()
        // as GoogleMultiLoginController.saveAccount saves the mail account of a Google sign-in with e-mail
        val account = MailAccount()
        account.username = oauth.email
        account.name = oauth.email
        account.emailaddress = oauth.email
        account.setOauth2accesstoken(oauth.newAccessToken(), UiUtils<String>())
        account.oauth2expireson = Date(System.currentTimeMillis() + 3_600_000)
        account.setOauth2refreshtoken(oauth.newRefreshToken(), UiUtils<String>())
        account.oauth2tokentype = "Bearer"
        account.accountType = MailAccount.MailAccountType.GOOGLE_IMAP
        MailManager.mailStorage.accountStore.save(account)
        GreenMailUtil.sendTextEmail(oauth.email, "carl@example.test", "Hello Gmail", "Delivered to the stand-in", gmail.smtp)

        MailManager.syncAccountNow(account)
        val received = ArrayList(MailManager.mailStorage.messages.items).single { it?.fkMailAccount == account.pk }
        assertEquals("Hello Gmail", received.subject)

        MailManager.sendQuickReply(received, "<p>Sent back</p>")
        val until = System.currentTimeMillis() + 30000
        while (gmail.greenMail.receivedMessages.none { it.subject == "Re: Hello Gmail" }) {
            assertTrue(System.currentTimeMillis() < until, "the reply reaches the stand-in")
            Thread.sleep(200)
        }
    }
}
