/*
 * List cell for contact accounts that shows each account's display name with a check box and a
 * context menu. The check box is bound to a fresh boolean property seeded from the account's
 * isSyncContacts flag, and changes are passed to ContactSyncToggleListener with this cell. The
 * menu item, labelled from the programSettings bundle, resets contact sync for the account through
 * ContactsHelper.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.network.contacts.ContactsHelper
import com.prilelia.desktop.view.modularlayout.LayoutContext

import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.value.ObservableValue
import javafx.event.ActionEvent
import javafx.scene.control.ContextMenu
import javafx.scene.control.MenuItem
import javafx.scene.control.cell.CheckBoxListCell
import javafx.util.Callback

/**
 * A list cell for selecting contact books.
 */
class ContactAccountListCell(val programSettings: LayoutContext): CheckBoxListCell<Account>() {
    
    /**
     * Text, callback and menu are set before super.updateItem, since CheckBoxListCell's updateItem
     * reads selectedStateCallback to bind its check box.
     */
    override fun updateItem(item: Account?, empty: Boolean) {
        if (empty) {
            text = ""
        } else {
            text = item?.displayName
            // Each update builds a new property, so the check box starts from the account's flag
            // as it stands at that moment.
            selectedStateCallback = Callback { wat: Account -> createSyncProperty(this, wat) }
            // A new menu is built per update so its action captures the item currently shown.
            contextMenu = ContextMenu().apply {
                items += MenuItem(programSettings.bundle.getString("redownloadcontacts")).apply {
                    setOnAction { event ->
                        redownloadContacts(item, this@ContactAccountListCell, event)
                    }
                }
            }
        }
        super.updateItem(item, empty)
    }

    private fun createSyncProperty(cell: ContactAccountListCell, account: Account): ObservableValue<Boolean> {
        val property = SimpleBooleanProperty(account.isSyncContacts)
        property.addListener(ContactSyncToggleListener(account, cell))
        return property
    }

    /**
     * The account may be null and is passed on unchanged; the event is not read.
     */
    private fun redownloadContacts(account: Account?, cell: ContactAccountListCell, it: ActionEvent) {
        ContactsHelper.resetContactsSync(account, cell.programSettings)
    }
}
