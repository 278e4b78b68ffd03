package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.network.contacts.ContactManager
import com.prilelia.desktop.persistency.Database
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue

/**
 * The check box of a contact account in the settings: switches the account's contact sync on or off,
 * saves the account and shows or hides the account's contact groups.
 */
internal class ContactSyncToggleListener(private val account: Account, cell: ContactAccountListCell) : ChangeListener<Boolean> {
    override fun changed(observable: ObservableValue<out Boolean>?, oldValue: Boolean?, newValue: Boolean) {
        account.isSyncContacts = newValue
        Database.getInstance().save(account)
        ContactManager.getInstance()!!.groupCache.refreshGroups()
    }
}
