package com.prilelia.desktop.controller

import com.prilelia.desktop.model.db.AccountManager
import com.prilelia.desktop.network.SyncType

class SetupAccountCreator internal constructor(private val controller: SetupController) : AccountEntryCallback {
    override fun submit(email: String, password: String, url: String, i: Int, flag: Boolean) {
        val resources = controller.resources
        AccountManager.Companion.getInstance(resources)
        AccountManager.addCalDAVAccount(
            email,
            password,
            url,
            i,
            flag,
            controller.programSettings,
            controller.setupFirstAccountFragmentController.comboBoxAccountType.selectionModel.selectedItem
        )
        val resources2 = controller.resources
        AccountManager.Companion.getInstance(resources2)
        AccountManager.addCalDAVTasksAccount(
            email, password, url, i, controller.programSettings, flag,
            controller.setupFirstAccountFragmentController.comboBoxAccountType.selectionModel.selectedItem
        )
        controller.programSettings.actions.startSync(false, SyncType.SYNC_MANUAL)
    }
}
