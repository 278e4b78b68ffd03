/*
 * Pulls item changes for one Exchange contact folder and applies them to the local contact cache.
 * Invoke pages through the changes from the group's stored sync state, saving created or updated
 * contacts with their pictures and dropping deleted ones. After each page it writes the new state
 * back to the group. A null group still syncs but keeps no state between runs.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactGroup
import com.prilelia.desktop.network.contacts.ContactManager
import com.prilelia.desktop.network.contacts.ContactSyncChanges
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.ResultSupplier
import microsoft.exchange.webservices.data.core.ExchangeService
import microsoft.exchange.webservices.data.core.PropertySet
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet
import microsoft.exchange.webservices.data.core.enumeration.service.SyncFolderItemsScope
import microsoft.exchange.webservices.data.core.enumeration.sync.ChangeType
import microsoft.exchange.webservices.data.property.complex.FolderId

/**
 * Synchronizes the changes in a given contact group.
 */
class ContactGroupChangeSync(
    private val contactGroup: ContactGroup?,
    private val folderId: FolderId,
    private val syncController: ExchangeContactSync,
    private val contactsSyncedChanges: ContactSyncChanges,
    private val groupsByIdentifier: Map<String, ContactGroup>
) : (ExchangeService) -> Unit {
    /**
     * Removes the contact only from the cache's item list; it returns the downloadedContacts flag
     * as it stands and does not change it.
     */
    private fun removeExistingContact(existingContact: Contact, contactsSyncedChanges: ContactSyncChanges): Boolean {
        ContactManager.getInstance()!!.contactCache.items.remove(existingContact)
        return contactsSyncedChanges.downloadedContacts
    }

    override fun invoke(service: ExchangeService) {
        // A null state, from a missing group or one never synced, makes Exchange report every item
        // in the folder as a change.
        var syncState: String? = contactGroup?.syncState
        try {
            do {
                // Each call returns at most 250 changes; the do-while repeats with the newer state
                // until the server reports no more.
                val syncResults = service.syncFolderItems(
                    folderId,
                    PropertySet.FirstClassProperties,
                    null,
                    250,
                    SyncFolderItemsScope.NormalItems,
                    syncState
                )
                for (itemChange in syncResults) {
                    when (itemChange?.changeType) {
                        ChangeType.Create, ChangeType.Update -> {
                            val changedItem = itemChange.item
                            // Only contact items are handled, and other item types are skipped;
                            // the full name keeps this apart from the local model Contact.
                            if (changedItem is microsoft.exchange.webservices.data.core.service.item.Contact) {
                                // The changed item is reloaded with first-class properties plus
                                // sourceIdProperty so that the conversion sees those values.
                                val propertySet = PropertySet(BasePropertySet.FirstClassProperties)
                                propertySet.add(sourceIdProperty)
                                changedItem.load(propertySet)
                                // The group is looked up by folder id, so a folder without a local
                                // group gives a null group here.
                                convertContact(
                                    changedItem,
                                    syncController.account,
                                    syncController.programSettings.calendarData,
                                    groupsByIdentifier[folderId.uniqueId]
                                ).let { newContact ->
                                    ContactManager.getInstance()!!.saveContact(newContact, syncController.account)
                                    syncController.downloadContactPicture(
                                        newContact.contact,
                                        changedItem
                                    )
                                }
                            }
                        }
                        ChangeType.Delete -> {
                            val existingContact = ContactManager.getInstance()!!
                                .contactCache
                                .findContact(syncController.account, itemChange.itemId.uniqueId) ?: continue
                            DialogUtils.runAndWait(ResultSupplier {
                                removeExistingContact(
                                    existingContact,
                                    contactsSyncedChanges
                                )
                            })
                        }
                        else -> {}
                    }
                }
                // State is saved after every page, so a later failure resumes from the last
                // finished page, not the start.
                syncState = syncResults.syncState
                contactGroup?.syncState = syncState
                contactGroup?.let { ContactManager.getInstance()!!.groupCache.save(it) }
            } while (syncResults.moreChangesAvailable)
        } catch (e: Exception) {
            // Any failure ends the sync for this folder; it is only printed and does not reach the
            // caller.
            e.printStackTrace()
        }
    }
}
