/*
 * Watches the Exchange inbox and, for each folder event, queues a sync of the inbox label's mails
 * through a debouncer. getFolderIds binds the inbox on the service to record its unique id, then
 * returns a well-known-folder id that ExchangeSubscription resolves for matching.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.Debouncer
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.network.exchange.ExchangeMailAdapter
import com.prilelia.desktop.network.mail.MailSyncOptions
import java.util.logging.Logger
import microsoft.exchange.webservices.data.core.PropertySet
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName
import microsoft.exchange.webservices.data.notification.FolderEvent
import microsoft.exchange.webservices.data.property.complex.FolderId

class ExchangeInboxPush(
    private val exchangeMailSync: ExchangeMailAdapter,
    private val inboxLabel: MailLabel
) : ExchangePushConfiguration {
    private var inboxFolderId: String? = null

    /**
     * Shared by every onFolderChanged call, so a burst of inbox events feeds one debounce queue
     * instead of starting a sync each.
     */
    private val syncQueue = Debouncer(10L, false)

    companion object {
        private fun syncInbox(exchangeMailSync: ExchangeMailAdapter, inboxLabel: MailLabel) {
            exchangeMailSync.syncMails(null, MailSyncOptions(inboxLabel))
        }
    }

    override fun getFolderIds(): List<FolderId> {
        val inbox = WellKnownFolderName.Inbox
        exchangeMailSync.runOnService {
            inboxFolderId = it.bindToFolder(FolderId.getFolderIdFromWellKnownFolderName(inbox), PropertySet.FirstClassProperties).id.uniqueId
        }
        return arrayListOf(FolderId(inbox))
    }

    override fun onFolderChanged(folderEvent: FolderEvent) {
        Logger.getGlobal().info("Exchange inbox changed")
        // Only the sync is debounced; every event is still logged.
        syncQueue.debounce({ syncInbox(exchangeMailSync, inboxLabel) }, null)
    }
}
