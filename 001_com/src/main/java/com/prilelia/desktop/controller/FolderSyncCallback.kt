/*
 * Runs one Exchange contact folder through the sync, first posting a localized progress line that
 * names the matching local group.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.model.db.ContactGroup
import com.prilelia.desktop.network.contacts.ContactSyncChanges
import microsoft.exchange.webservices.data.core.service.folder.Folder

/**
 * Reports progress and runs the sync of the given contact folder.
 */
class FolderSyncCallback(
    private val groupsByIdentifier: Map<String, ContactGroup>,
    private val syncController: ExchangeContactSync,
    private val syncedChanges: ContactSyncChanges
) : (Folder) -> Unit {
    override fun invoke(contactFolder: Folder) {
        // Folders with no stored group give null here; the message then ends in "null" and
        // syncContactGroup receives a null group.
        val contactGroup = groupsByIdentifier[contactFolder.id.uniqueId]
        syncController.progressView?.addMessage(syncController.programSettings.bundle.getString("sync") + ": " + contactGroup?.title)
        syncController.syncContactGroup(contactFolder.id, contactGroup, groupsByIdentifier, syncedChanges)
    }
}
