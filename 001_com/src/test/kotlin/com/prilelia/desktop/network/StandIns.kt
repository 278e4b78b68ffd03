package com.prilelia.desktop.network

import app.content.UiUtils
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.persistency.Database
import com.prilelia.stubs.GoogleOAuthStub
import com.prilelia.stubs.MicrosoftOAuthStub
import com.prilelia.stubs.StubServer
import java.util.Date

/**
 * The stand-ins of the outside hosts (stubs/server), started once for the tests tagged "standins"; surefire runs
 * those in a JVM of their own with the stand-ins' hosts file and trust store (001_com/pom.xml).
 */
object StandIns {
    /**
     * lazy starts the server on first use and only once per JVM; a test that never reads it starts
     * nothing.
     */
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
        // Expires an hour from now, like expiresIn = 3600 in microsoftToken.
        account.oauth2expireson = Date(System.currentTimeMillis() + 3_600_000)
        account.isVisible = true
        account.isSyncContacts = true
        Database.getInstance().save(account)
        return account
    }

    /** The address of the Microsoft stand-ins' user. */
    fun microsoftUser(): String = server.stub<MicrosoftOAuthStub>().email

    /** Tokens of the Microsoft stand-ins' user, as the Microsoft sign-in answers them. */
    fun microsoftToken(): OAuthToken = OAuthToken().apply {
        val oauth = server.stub<MicrosoftOAuthStub>()
        accessToken = oauth.newAccessToken()
        refreshToken = oauth.newRefreshToken()
        // In seconds, as in an OAuth token answer: one hour.
        expiresIn = 3600
        tokenType = "Bearer"
    }

    /** Renames the downloaded event to "Daily standup" and adds "Lunch" to the calendar, both to be uploaded; @return "Lunch". */
    fun renameAndAddEvent(downloaded: Event, calendar: Calendar): Event {
        downloaded.title = "Daily standup"
        // Both events are marked for upload, so the next sync sends the rename and the new event.
        downloaded.isNeedsUpload = true
        Database.getInstance().save(downloaded)
        val local = Event()
        local.title = "Lunch"
        // A fixed event of one hour: the two times are 3,600,000 ms apart.
        local.startTime = Date(1_767_700_800_000L)
        local.endTime = Date(1_767_704_400_000L)
        local.fkCalendar = calendar.pk
        local.isNeedsUpload = true
        Database.getInstance().save(local)
        return local
    }
}
