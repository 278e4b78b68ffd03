/*
 * Builds the OAuth scope request from the service flags in googleLoginScopes and, after login,
 * fans the one signed-in account out into per-service records. getScope and saveAccount read the
 * same flags, so a service is only set up locally when its scope was also requested. saveAccount
 * copies the token fields into a tasks account and a mail account as needed, then hands the base
 * account to the parent controller or removes it. triggerSync then starts a manual sync.
 */
package com.prilelia.desktop.controller

import app.content.UiUtils
import com.prilelia.desktop.foundation.EmojiHandler
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.AccountManager
import com.prilelia.desktop.model.db.TasksAccount
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.network.SyncType
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.view.modularlayout.LayoutContext
import javafx.scene.layout.Pane
import javafx.stage.Window

/**
 * Multi-service OAuth controller — uses googleLoginScopes to determine what to create.
 */
open class GoogleMultiLoginController(
    account: Account?,
    programSettingsHolder: LayoutContext?,
    runnable: Runnable?,
    parentWindow: Window?,
    val googleLoginScopes: EmojiHandler,
    browserPane: Pane?
) : GoogleCalendarsLoginController(account, programSettingsHolder, runnable, parentWindow, browserPane) {

    /**
     * Returns space-separated scope URLs, always starting with the user-info email scope; for
     * example, with only calendars and tasks set, the result has three entries in that order.
     */
    final override fun getScope(): String {
        val scope = StringBuilder()
        scope.append("https://www.googleapis.com/auth/userinfo.email")

        if (googleLoginScopes.calendars) {
            scope.append(" https://www.googleapis.com/auth/calendar")
        }
        if (googleLoginScopes.tasks) {
            scope.append(" https://www.googleapis.com/auth/tasks")
        }
        if (googleLoginScopes.contacts) {
            scope.append(" https://www.googleapis.com/auth/contacts")
        }
        if (googleLoginScopes.googleDrive) {
            scope.append(" https://www.googleapis.com/auth/drive https://www.googleapis.com/auth/drive.file")
        }
        if (googleLoginScopes.email) {
            scope.append(" https://mail.google.com/ https://www.googleapis.com/auth/userinfo.email")
        }

        return scope.toString()
    }

    /**
     * Each copy takes the username, name, both tokens, expiry, token type and key version from the
     * signed-in account, so the derived accounts can refresh tokens on their own.
     */
    override fun saveAccount(account: Account) {
        // Save for Tasks sync
        if (googleLoginScopes.tasks) {
            val td = TasksAccount()
            td.username = account.username
            td.name = account.name
            td.setOauth2accesstoken(account.getOauth2accesstoken(UiUtils<String>()), UiUtils<String>())
            td.oauth2expireson = account.oauth2expireson
            td.setOauth2refreshtoken(account.getOauth2refreshtoken(UiUtils<String>()), UiUtils<String>())
            td.oauth2tokentype = account.oauth2tokentype
            td.oauth2keyversion = account.oauth2keyversion
            td.accountType = TasksAccount.TasksAccountType.GOOGLE_TASKS_NEW
            // The tasks account is added to the in-memory list on networkService, not saved
            // through a store as the mail account is below.
            val tasksManager = programSettings.calendarData.networkService
            tasksManager.accounts.items.add(td)
        }

        // Save for Mail
        if (googleLoginScopes.email) {
            val md = MailAccount()
            md.username = account.username
            md.name = account.name
            // The username doubles as the mail address, since the email scope signs in with that
            // address.
            md.emailaddress = account.username
            md.setOauth2accesstoken(account.getOauth2accesstoken(UiUtils<String>()), UiUtils<String>())
            md.oauth2expireson = account.oauth2expireson
            md.setOauth2refreshtoken(account.getOauth2refreshtoken(UiUtils<String>()), UiUtils<String>())
            md.oauth2keyversion = account.oauth2keyversion
            md.oauth2tokentype = account.oauth2tokentype
            md.accountType = MailAccount.MailAccountType.GOOGLE_IMAP
            MailManager.getInstance().mailStorage.accountStore.save(md)
        }

        // The base account is only kept for calendars, contacts or Drive; for example, with only
        // email set, the mail account is saved and the base account is removed again.
        if (googleLoginScopes.calendars || googleLoginScopes.contacts || googleLoginScopes.googleDrive) {
            account.isSyncContacts = googleLoginScopes.contacts
            super.saveAccount(account)
        } else {
            AccountManager.getInstance(programSettings.bundle).removeAccount(account, programSettings.calendarData)
        }
    }

    final override fun triggerSync() {
        programSettings.actions.startSync(false, SyncType.SYNC_MANUAL)
    }
}
