/*
 * Exposes contact groups to the contact views by forwarding entity-cache calls to the wrapped
 * cache and by keeping a filtered observable group list. GroupListInitializer creates that list on
 * the first read of groupList, and refreshGroups rebuilds it later through rebuildGroupList.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.foundation.ObservableListUtils
import com.prilelia.desktop.foundation.ObservableContactList
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.ContactGroup
import com.prilelia.desktop.persistency.EntityCache
import com.prilelia.desktop.persistency.ObservableEntityList
import com.prilelia.desktop.view.modularlayout.LayoutContext
import com.sun.javafx.collections.ObservableListWrapper
import javafx.application.Platform
import javafx.collections.ObservableList

class ContactGroupRepository(private val contactDatabaseObjectsCache: EntityCache<ContactGroup>, private val programSettings: LayoutContext
    ) : EntityCache<ContactGroup> by contactDatabaseObjectsCache {

    /**
     * groups: different groups per account
     */
    val groupList: ObservableList<ContactGroup> by lazy(GroupListInitializer(this))

    override fun getByPk(pk: Int): ContactGroup? = contactDatabaseObjectsCache.getByPk(pk)

    override fun save(obj: ContactGroup) = contactDatabaseObjectsCache.save(obj)

    override fun addAll(obj: List<ContactGroup>) = contactDatabaseObjectsCache.addAll(obj)

    /**
     * Builds a new list on every read, with the cached groups first and the all-contacts group
     * last.
     */
    override val items: ObservableEntityList<ContactGroup> get() {
        val list = ObservableContactList<ContactGroup>(false)
        list.addAll(contactDatabaseObjectsCache.items)
        list.addAll(ObservableListWrapper(listOf(ContactManager.getInstance()!!.allContactsGroup)))
        return list
    }

    /**
     * The rebuild is queued with Platform.runLater, so it runs on the JavaFX application thread
     * whichever thread calls this.
     */
    fun refreshGroups() = Platform.runLater { rebuildGroupList(groupList) }

    internal fun rebuildGroupList(list: ObservableList<ContactGroup>) {
        // Google system groups are only shown if they are one of the default groups
        val newList = this.items.filter {
            val account = programSettings.accountManager.getAccount(it.fkAccount)
            // A group is kept only when its account is found and has contact sync switched on.
            // Example: a group whose account lookup returns null, or whose account has
            // isSyncContacts false, is dropped even if it is a default group.
            account?.isSyncContacts == true && (account?.accountType != Account.AccountType.GOOGLE_CALENDAR || it.systemGroup != "SYSTEM_CONTACT_GROUP" || DefaultContactGroups.getDefaultGroupNames().contains(it.identifier))
        }.toMutableList()
        // The all-contacts group is added last on every rebuild, whatever the filter decided.
        newList.add(ContactManager.getInstance()!!.allContactsGroup)

        // The filtered result is handed to ObservableListUtils.setAllContents for the target list.
        ObservableListUtils.setAllContents(list, newList)
    }
}
