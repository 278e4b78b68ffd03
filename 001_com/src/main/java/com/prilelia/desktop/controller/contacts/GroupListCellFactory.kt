/*
 * Supplies a new GroupListCell on each call for a list of contact groups, ignoring the list view
 * argument, which may be null.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactGroup
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.util.Callback

class GroupListCellFactory : Callback<ListView<ContactGroup>, ListCell<ContactGroup>>
{
    override fun call(listView: ListView<ContactGroup>?): ListCell<ContactGroup> {
        return GroupListCell()
    }
}
