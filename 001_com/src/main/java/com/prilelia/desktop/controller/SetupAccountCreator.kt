/*
 * Account-entry callback for the setup flow. From one set of credentials it registers both a
 * CalDAV account and a CalDAV tasks account, each with the account type selected in the first
 * setup fragment, and then starts a manual sync.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.model.db.AccountManager
import com.prilelia.desktop.network.SyncType

class SetupAccountCreator internal constructor(private val controller: SetupController) : AccountEntryCallback {
    override fun submit(email: String, password: String, url: String, i: Int, flag: Boolean) {
        AccountManager.getInstance(controller.resources)
        AccountManager.addCalDAVAccount(
            email,
            password,
            url,
            i,
            flag,
            controller.getProgramSettings(),
            controller.setupFirstAccountFragmentController.comboBoxAccountType.selectionModel.selectedItem
        )
        AccountManager.getInstance(controller.resources)
        // Takes the same values as the call above, but the program settings come before the flag
        // here.
        AccountManager.addCalDAVTasksAccount(
            email, password, url, i, controller.getProgramSettings(), flag,
            controller.setupFirstAccountFragmentController.comboBoxAccountType.selectionModel.selectedItem
        )
        // Runs only if both add calls returned without throwing.
        controller.getProgramSettings().actions.startSync(false, SyncType.SYNC_MANUAL)
    }
}
