/*
 * Supplies the initial value of ContactGroupRepository.groupList when that lazy property is first
 * read.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.persistency.ObservableEntityList
import com.sun.javafx.collections.ObservableListWrapper
import javafx.collections.ListChangeListener
import javafx.collections.ObservableList
import com.prilelia.desktop.model.db.ContactGroup

internal class GroupListInitializer(private val repository: ContactGroupRepository) : () -> ObservableList<ContactGroup> {
    /**
     * groups: different groups per account
     */
    override fun invoke(): ObservableList<ContactGroup> {
        val list: ObservableList<ContactGroup> = ObservableListWrapper(ArrayList())
        val items: ObservableEntityList<ContactGroup> = repository.items
        // The listener reads groupList only when a change arrives, which is after this initializer
        // has returned.
        items.addListener(ListChangeListener {
            repository.rebuildGroupList(repository.groupList)
        })
        // Fills the local list rather than repository.groupList, because reading groupList inside
        // its own lazy initializer would run this initializer again.
        repository.rebuildGroupList(list)
        return list
    }
}
