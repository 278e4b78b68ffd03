package com.prilelia.desktop.network

import app.content.UiUtils
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.persistency.Database
import com.prilelia.stubs.GoogleOAuthStub
import com.prilelia.stubs.StubServer
import java.util.Date

/**
 * The stand-ins of the outside hosts (stubs/server), started once for the tests tagged "standins"; surefire runs
 * those in a JVM of their own with the stand-ins' hosts file and trust store (001_com/pom.xml).
 */
object StandIns {
    val server: StubServer by lazy { StubServer().start() }

    /** A Google account of the stand-ins' user with its tokens, as the sign-in saves it, in the open database. */
    fun googleAccount(): Account {
        val oauth = server.stub<GoogleOAuthStub>()
        val account = Account()
        account.accountType = Account.AccountType.GOOGLE_CALENDAR
        account.name = oauth.email
        account.username = oauth.email
        account.setOauth2accesstoken(oauth.newAccessToken(), UiUtils<Any>())
        account.setOauth2refreshtoken(oauth.newRefreshToken(), UiUtils<Any>())
        account.oauth2tokentype = "Bearer"
        account.oauth2expireson = Date(System.currentTimeMillis() + 3_600_000)
        account.isVisible = true
        account.isSyncContacts = true
        Database.getInstance().save(account)
        return account
    }
}
