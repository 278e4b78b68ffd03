/*
 * Offers the groups a contact may join in an option dialog. The account comes from the contact, or
 * for a new contact (account id 0) from its first assigned group. A group is kept when it belongs
 * to that account, is not a Google-calendar system group outside the default names, and its own
 * account syncs contacts.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.ContactGroup
import com.prilelia.desktop.network.contacts.ContactManager
import com.prilelia.desktop.network.contacts.DefaultContactGroups
import com.prilelia.desktop.foundation.DialogUtils

internal class GroupMenuAction(private val editController: ContactEditController) : () -> Unit {
    override fun invoke() {
        val contact = editController.contactWithSubobjects.contact
        var accountId = contact.fkAccount
        if (accountId == 0) {
            // Neuer Kontakt
            if (editController.groups?.isNotEmpty() == true) {
                accountId = editController.groups!![0].fkAccount
            }
        }
        val account = editController.programSettings.accountManager.getAccount(accountId)

        val groups = ContactManager.getInstance()!!.groupCache.items
        val filteredGroups = mutableListOf<ContactGroup>()
        for (cg in groups) {
            // While accountId is still 0 (for example, a new contact with no groups yet), groups
            // of every account pass this check.
            if (cg.fkAccount == accountId || accountId == 0) {
                if (account?.accountType == Account.AccountType.GOOGLE_CALENDAR
                        && cg.systemGroup == "SYSTEM_CONTACT_GROUP"
                        && !DefaultContactGroups.getDefaultGroupNames().contains(cg.identifier)) {
                    // Kontakte, die wir nicht synchronisieren, auch nicht hinzufügen.
                } else {
                    // Nur aktive Gruppen anzeigen.
                    val ac = editController.programSettings.accountManager.getAccount(cg.fkAccount)
                    if (ac?.isSyncContacts == true) {
                        filteredGroups.add(cg)
                    }
                }
            }
        }
        val sortedGroups = filteredGroups.sorted()
        // The titles are mapped from the same sorted list that is given to the listener, so dialog
        // index i selects sortedGroups[i].
        val osl = GroupSelectionListener(sortedGroups, editController)
        DialogUtils.showOptionDialog(osl, null, editController.checkShowAllAttributes.scene.window, editController.checkShowAllAttributes.scene.window, *sortedGroups.map { it.title }.toTypedArray<String>())
    }
}
