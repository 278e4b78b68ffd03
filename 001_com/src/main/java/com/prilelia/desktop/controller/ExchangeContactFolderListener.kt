/*
 * Watches the Exchange Contacts folder and syncs it into local contacts when a change notification
 * arrives. Events pass through a debouncer, and the folder is then synced into a
 * ContactSyncChanges collector. The contact caches are reloaded, change listeners are notified
 * with the collected changes, and the database is flagged as having changed contacts.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.Debouncer
import com.prilelia.desktop.network.contacts.ContactManager
import com.prilelia.desktop.network.contacts.ContactSyncChanges
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.util.logging.Logger
import microsoft.exchange.webservices.data.core.PropertySet
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName
import microsoft.exchange.webservices.data.notification.FolderEvent
import microsoft.exchange.webservices.data.property.complex.FolderId

class ExchangeContactFolderListener(private val contactSyncManager: ExchangeContactSync, private val programSettings: LayoutContext): ExchangePushConfiguration {
	/**
	 * Set by getFolderIds to the bound Contacts folder's unique id.
	 */
	var contactsFolderId: String? = null
	override fun getFolderIds(): List<FolderId> {
		val contactsFolderWellKnownId = FolderId(WellKnownFolderName.Contacts)
		contactsFolderId = contactSyncManager.exchangeService.bindToFolder(
				FolderId.getFolderIdFromWellKnownFolderName(
						WellKnownFolderName.Contacts
				), PropertySet.FirstClassProperties
		).id.uniqueId

		// Subscribes by the well-known Contacts id, not by the bound unique id.
		return arrayListOf(
				contactsFolderWellKnownId
		)
	}

	/**
	 * Folder events go through debounce, so closely spaced notifications can be merged into fewer
	 * syncs.
	 */
	private val syncExecutor = Debouncer(10, false)

	override fun onFolderChanged(folderEvent: FolderEvent) {
		Logger.getGlobal().info("Exchange contacts changed")
		syncExecutor.debounce({
			syncContactFolder(contactSyncManager, folderEvent, programSettings)
		}, null)

	}

	private fun applySyncedChanges(contactsSyncedChanges: ContactSyncChanges) {
		// Caches are reloaded before notifying, so listeners that read the contact cache see the
		// synced data.
		ContactManager.getInstance()!!.contactCache.contactDatabaseObjectsCache.reload()
		ContactManager.getInstance()!!.contactGroupLinks.cache.reload()
		ContactManager.getInstance()!!.changeTracker.notifyAll(contactsSyncedChanges)
	}

	private fun syncContactFolder(exchangeContactSyncManager: ExchangeContactSync, folderEvent: FolderEvent, programSettings: LayoutContext) {
		ContactSyncChanges().let { contactsSyncedChanges ->
			exchangeContactSyncManager.syncContacts(FolderIdHolder(folderEvent.folderId), contactsSyncedChanges)
			// syncContacts runs outside this wrapper, so an exception from it skips both applying
			// the changes and setting the contacts-changed flag.
			DialogUtils.runWithErrorDialog {
				applySyncedChanges(contactsSyncedChanges)
			}
			// Set even when the sync collected no changes.
			programSettings.database.setContactsChanged(true)
		}
	}

}
