/*
 * Adds an Exchange calendar account and an Exchange tasks account from the same email, password
 * and server URL, then starts a manual sync.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.controller.settings.AccountCreator
import com.prilelia.desktop.model.db.AccountManager
import com.prilelia.desktop.network.SyncType

/**
 * Creates the Exchange calendar and tasks accounts entered in the first setup.
 */
class ExchangeLoginCallback internal constructor(private val controller: SetupController) : AccountCreator {
    override fun createAccount(email: String, password: String, url: String) {
        // Called for its effect before the static add calls; the returned instance is not used.
        AccountManager.getInstance(controller.resources)
        AccountManager.addExchangeAccount(email, password, url, controller.getProgramSettings())
        AccountManager.addTasksExchangeAccount(email, password, url, controller.getProgramSettings())
        controller.getProgramSettings().actions.startSync(false, SyncType.SYNC_MANUAL)
    }
}
