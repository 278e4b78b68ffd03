/*
 * Provides two contact UI helpers: choosing which email address of a contact to use, and starting
 * a contacts resync of one account.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.AccountManager
import com.prilelia.desktop.model.db.ContactEmail
import com.prilelia.desktop.network.SyncType
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.prilelia.desktop.view.contacts.ContactDetails
import com.prilelia.desktop.foundation.ResultCallback
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.OptionSelectionListener
import javafx.scene.control.Alert
import java.util.ResourceBundle

object ContactsHelper {

    @JvmStatic
    fun showEmailChooser(contact: ContactDetails, futureResult: ResultCallback<ContactEmail?>, resourceBundle: ResourceBundle) {
        val emails = contact.emails
        // With exactly one address the callback gets it at once; with none, or a null list, an
        // error alert is shown and the callback is never called; otherwise the user picks from a
        // dialog.
        if (emails?.size == 1) {
            futureResult.finished(emails[0])
        } else if (emails.isNullOrEmpty()) {
            val errorAlert = Alert(Alert.AlertType.ERROR)
            errorAlert.contentText = resourceBundle.getString("noemails")
            errorAlert.show()
        } else {
            // The dialog lists the addresses in list order, so the index passed to pickEmail
            // selects the matching ContactEmail.
            DialogUtils.showOptionDialog(OptionSelectionListener { pickEmail(futureResult, emails, it) }, *emails.map { it.address }.toTypedArray())
        }
    }

    private fun pickEmail(futureResult: ResultCallback<ContactEmail?>, emails: List<ContactEmail>, it: Int) {
        futureResult.finished(emails[it])
    }

    @JvmStatic
    fun resetContactsSync(account: Account?, programSettings: LayoutContext) {
        // A null account does nothing.
        account?.let {
            // Clearing the last sync time and the sync token and removing the account's contact
            // data means the manual sync started at the end runs with no stored token or previous
            // sync time.
            account.lastSuccessfulContactsSync = null
            account.setContactsSyncToken(null)
            ContactManager.getInstance()!!.removeAccountData(account, programSettings.resourceBundle)
            AccountManager.getInstance(programSettings.resourceBundle).addAccount(account)
            programSettings.actions.sync(true, SyncType.SYNC_MANUAL)
        }
    }

}
