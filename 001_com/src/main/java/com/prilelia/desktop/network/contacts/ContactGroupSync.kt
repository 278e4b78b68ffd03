/*
 * Implements the ListSyncCallback hooks for Google People contact groups. Received groups are
 * matched to stored ContactGroup rows by resource name, and each add, update or removal is saved
 * to or deleted from the group cache of the ContactManager singleton. Adds and updates both go
 * through copyGroupFields, which also stamps the row with the current account's pk.
 * syncState.groupsChanged is raised on every add and removal, but on an update only when title,
 * content or update time actually differ.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.common.formatting.ListSyncCallback
import com.prilelia.desktop.model.db.ContactGroup
import com.prilelia.desktop.model.google.contacts.GooglePeopleGroupsFeed
import org.apache.commons.lang.StringUtils

/**
 * Synchronizes contact groups.
 */
class ContactGroupSync(private val syncState: ContactSyncChanges,
                       private val accountProvider: ContactsSync)
    : ListSyncCallback<GooglePeopleGroupsFeed.PeopleContactGroup, ContactGroup> {
    private fun copyGroupFields(
            received: GooglePeopleGroupsFeed.PeopleContactGroup,
            contactGroup: ContactGroup
    ) {
        // The comparison runs before the assignments below, so it sees the old stored values;
        // Kotlin's != treats two nulls as equal, so a missing update time on both sides does not
        // count as a change.
        if (contactGroup.title != received.name
                || contactGroup.content != received.formattedName
                || contactGroup.updated != received.metadata?.updateTime) {
            syncState.groupsChanged = true
        }
        contactGroup.title = received.name
        contactGroup.updated = received.metadata?.updateTime
        contactGroup.content = received.formattedName
        // The row is tied to accountProvider.account on every add and update.
        contactGroup.fkAccount = accountProvider.account.pk
        contactGroup.systemGroup = received.groupType
    }
    /**
     * Create a new group for a group received from Google.
     */
    override fun onAdded(received: GooglePeopleGroupsFeed.PeopleContactGroup) {
        val contactGroup = ContactGroup()
        contactGroup.identifier = received.resourceName
        copyGroupFields(received, contactGroup)
        ContactManager.getInstance()!!.groupCache.save(contactGroup)
        // Already set by copyGroupFields when any field differs; this line also covers a new group
        // whose fields match a fresh ContactGroup.
        syncState.groupsChanged = true
    }
    /**
     * Update existing group.
     */
    override fun onUpdated(received: GooglePeopleGroupsFeed.PeopleContactGroup, inDb: ContactGroup) {
        copyGroupFields(received, inDb)
        ContactManager.getInstance()!!.groupCache.save(inDb)
    }
    /**
     * Removes the group locally.
     */
    override fun onRemoved(inDb: ContactGroup) {
        ContactManager.getInstance()!!.groupCache.remove(inDb)
        syncState.groupsChanged = true
    }
    /**
     * Compares Google entries with database entries.
     */
    override fun matches(
            received: GooglePeopleGroupsFeed.PeopleContactGroup,
            inDb: ContactGroup
    ): Boolean {
        // A received group with a blank resourceName never matches, not even a stored group whose
        // identifier is also blank.
        return !StringUtils.isBlank(received.resourceName) && StringUtils.equals(received.resourceName, inDb.identifier)
    }
}
