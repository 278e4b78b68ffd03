/*
 * Applies a comparison of server groups against stored ones. Groups are paired by identifier. New
 * groups are created for the account, changed titles are copied and saved, and vanished groups are
 * removed, each raising the shared groupsChanged flag.
 */
package com.prilelia.desktop.controller

import com.prilelia.common.formatting.ListSyncCallback
import com.prilelia.desktop.model.db.ContactGroup
import com.prilelia.desktop.network.contacts.ContactManager
import com.prilelia.desktop.network.contacts.ContactSyncChanges
import org.apache.commons.lang.StringUtils

/**
 * Handles group changes (removed, added, changed).
 */
class ContactGroupSyncListener(
    private val syncController: ExchangeContactSync,
    private val syncedChanges: ContactSyncChanges
) : ListSyncCallback<ContactGroup, ContactGroup> {
    /**
     * Kotlin's != compares with equals and copes with null titles, so the flag is raised only on a
     * real change.
     */
    private fun copyTitleIfChanged(sourceGroup: ContactGroup, targetGroup: ContactGroup) {
        if (sourceGroup.title != targetGroup.title) {
            targetGroup.title = sourceGroup.title
            syncedChanges.groupsChanged = true
        }
    }

    override fun onAdded(received: ContactGroup) {
        // A fresh record is built instead of saving the received one, keeping only its identifier
        // and title and tying it to the current account.
        val contactGroup = ContactGroup()
        contactGroup.fkAccount = syncController.account.pk
        contactGroup.identifier = received.identifier
        copyTitleIfChanged(received, contactGroup)
        ContactManager.getInstance()!!.groupCache.save(contactGroup)
        syncedChanges.groupsChanged = true
    }

    override fun onUpdated(received: ContactGroup, inDb: ContactGroup) {
        // StringUtils.equals treats two null titles as equal, so unchanged groups are not saved
        // again.
        if (!StringUtils.equals(inDb.title, received.title)) {
            copyTitleIfChanged(received, inDb)
            ContactManager.getInstance()!!.groupCache.save(inDb)
        }
    }

    override fun onRemoved(inDb: ContactGroup) {
        ContactManager.getInstance()!!.groupCache.remove(inDb)
        syncedChanges.groupsChanged = true
    }

    override fun matches(received: ContactGroup, inDb: ContactGroup): Boolean =
        StringUtils.equals(received.identifier, inDb.identifier)
}
