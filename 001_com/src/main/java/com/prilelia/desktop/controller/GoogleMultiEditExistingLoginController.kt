/*
 * Edits an existing Google login by reusing GoogleMultiLoginController, with scope flags built
 * from the account's stored calendar, tasks, contacts, mail and drive scopes. On construction it
 * also turns on the tasks and email flags when task or mail accounts with the same username
 * already exist. saveAccount copies the login's name and OAuth fields onto each matching task and
 * mail account, saves each one and notifies its list. It then removes the Google account when the
 * calendars, contacts and drive flags are all off; otherwise it adds the account, and a sync and
 * the completion callback run later on the JavaFX thread.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.EmojiHandler
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.TasksAccount
import com.prilelia.desktop.model.db.TasksAccount.TasksAccountType
import com.prilelia.desktop.model.db.mails.MailAccount.MailAccountType
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.util.logging.Logger
import javafx.application.Platform
import javafx.scene.layout.Pane
import javafx.stage.Window
import app.content.UiUtils
import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.model.db.AccountManager

class GoogleMultiEditExistingLoginController(account: Account, programSettings: LayoutContext, onComplete: Runnable?, parentWindow: Window?, container: Pane?): GoogleMultiLoginController(account, programSettings, onComplete, parentWindow, EmojiHandler(account._isHasCalendarsScope(), account._isHasTasksScope(), account._isHasContactsScope(), account._isHasMailScope(), account._isHasDriveScope()), container) {
    init {
        val tasks = programSettings.database.networkService.getAccounts()
        // Every listed account must be a TasksAccount, since the cast throws otherwise; only
        // GOOGLE_TASKS_NEW accounts with the same username match.
        val gtd = tasks.filter {
            it as TasksAccount
            it.accountType == TasksAccountType.GOOGLE_TASKS_NEW && it.username == account.username
        }
        if (gtd.isNotEmpty()) {
            googleLoginScopes.tasks = true
        }

        val mailManager = MailManager.getInstance()
        val mails = mailManager.mailStorage.accountStore

        // Null entries are dropped, and both the GOOGLE_IMAP and GOOGLE mail types count as a
        // match when the username is equal.
        val gm = mails.items.filterNotNull().filter{
            (it.accountType == MailAccountType.GOOGLE_IMAP || it.accountType == MailAccountType.GOOGLE) && it.username == account.username
        }
        if (gm.isNotEmpty()) {
            googleLoginScopes.email = true
        }
    }

    /**
     * Both update blocks query the accounts again instead of reusing the lists from init, so they
     * act on whatever accounts exist at save time.
     */
    override fun saveAccount(account: Account) {
        if (googleLoginScopes.tasks) {
            val tasks = programSettings.database.networkService.getAccounts()
            val gtd = tasks.filter {
                it as TasksAccount
                it.accountType == TasksAccountType.GOOGLE_TASKS_NEW && it.username == account.username
            }
            for (accToUpdate in gtd) {
                // The username matches already through the filter; the name, tokens, expiry, token
                // type and key version are copied from the login.
                accToUpdate.username = account.username
                accToUpdate.name = account.name
                accToUpdate.setOauth2accesstoken(account.getOauth2accesstoken(UiUtils<String>()), UiUtils<String>())
                accToUpdate.oauth2expireson = account.oauth2expireson
                accToUpdate.setOauth2refreshtoken(account.getOauth2refreshtoken(UiUtils<String>()), UiUtils<String>())
                accToUpdate.oauth2tokentype = account.oauth2tokentype
                accToUpdate.oauth2keyversion = account.oauth2keyversion

                // Each account is saved to the database and then announced to its list with
                // notifyUpdated.
                Database.getInstance().save(accToUpdate)

                programSettings.database.networkService.getAccounts().notifyUpdated(accToUpdate)
            }
        }

        if (googleLoginScopes.email) {
            val mailManager = MailManager.getInstance()
            val mails = mailManager.mailStorage.accountStore

            val gm = mails.items.filterNotNull().filter{
                (it.accountType == MailAccountType.GOOGLE_IMAP || it.accountType == MailAccountType.GOOGLE) && it.username == account.username
            }
            for (accToUpdate in gm) {
                accToUpdate.username = account.username
                accToUpdate.name = account.name
                accToUpdate.setOauth2accesstoken(account.getOauth2accesstoken(UiUtils<String>()), UiUtils<String>())
                accToUpdate.oauth2expireson = account.oauth2expireson
                accToUpdate.setOauth2refreshtoken(account.getOauth2refreshtoken(UiUtils<String>()), UiUtils<String>())
                accToUpdate.oauth2keyversion = account.oauth2keyversion
                accToUpdate.oauth2tokentype = account.oauth2tokentype

                Database.getInstance().save(accToUpdate)

                val accounts = MailManager.getInstance().mailStorage.accountStore
                accounts.items.notifyUpdated(accToUpdate)
            }
        }

        // Without calendar, contacts or drive scope the account itself is removed
        if (!googleLoginScopes.calendars && !googleLoginScopes.contacts && !googleLoginScopes.googleDrive) {
            // On this branch no sync starts and onComplete is never run.
            AccountManager.getInstance(programSettings.bundle).removeAccount(account, programSettings.database)
        }
        else {
            AccountManager.getInstance(resourceBundle).addAccount(account)
            Logger.getGlobal().info("Saved new Google account")

            // Defers the sync and the callback until after saveAccount returns, on the JavaFX
            // application thread.
            Platform.runLater {
                runSavedCallback(this)
            }
        }
    }

    /**
     * Starts the sync before running onComplete, which may be null and is then skipped.
     */
    private fun runSavedCallback(controller: GoogleMultiEditExistingLoginController) {
        controller.triggerSync()
        controller.onComplete?.run()
    }
}
