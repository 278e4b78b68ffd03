/*
 * Synchronises one Exchange folder, passed in as a MailLabel, into local mail storage. It first
 * binds and loads the folder to refresh the label's total and unread counts. It then pulls item
 * changes in batches, starting from the label's stored sync state. Read-flag changes and deletions
 * are applied to stored messages, and new or updated email items are imported through the adapter.
 * After each batch the new sync state is written back to the label, and once no changes remain the
 * adapter prefetches message contents; any exception ends the task and is only printed.
 */
package com.prilelia.desktop.network.exchange

import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.network.mail.MailSyncOptions
import com.prilelia.desktop.view.mails.SyncMailsProgressView
import microsoft.exchange.webservices.data.core.PropertySet
import microsoft.exchange.webservices.data.core.enumeration.service.SyncFolderItemsScope
import microsoft.exchange.webservices.data.core.enumeration.sync.ChangeType
import microsoft.exchange.webservices.data.core.service.folder.Folder
import microsoft.exchange.webservices.data.core.service.item.EmailMessage
import microsoft.exchange.webservices.data.sync.ChangeCollection
import microsoft.exchange.webservices.data.sync.ItemChange

/**
 * Ausgelagerter Sync-Task fuer ein einzelnes Label.
 */
internal class LabelSyncTask(
    private val progressView: SyncMailsProgressView?,
    private val gmailApi: ExchangeMailAdapter, private val syncContext: MailSyncOptions
) : (Any?) -> kotlin.Unit {

    /**
     * Takes Any? to match the function type, but the argument must be a MailLabel: any other value
     * makes the cast throw ClassCastException before the try block is reached.
     */
    override fun invoke(it: Any?) {
        val label = it as MailLabel
        progressView?.addMessage(gmailApi.resourceBundle?.getString("sync") + ": " + label.name)

        val exchangeService = gmailApi.exchangeService
        var syncState: String? = null

        // A null sync state makes Exchange report every item in the folder as new, while a stored
        // state returns only the changes since that state was issued.
        syncState = label.syncState
        var mails = ArrayList<MailMessage>()

        try {
            val folder = Folder.bind(exchangeService, gmailApi.toFolderId(label.label))
            folder.load()
            // Counter updates and re-registering the label happen under the label's monitor, so
            // another thread locking the same label object never sees them half applied.
            synchronized(label) {
                label.messagesTotal = folder.totalCount
                label.messagesUnread = folder.unreadCount
                MailManager.mailStorage.labels.addLabel(label)
            }

            // Loop, um alle Mails zu bekommen
            var ids = HashSet<String>();
            // Each syncFolderItems call returns at most 250 changes, and every call passes the
            // state returned by the previous one. For example, a first sync of a 600-item folder
            // takes three rounds of 250, 250 and 100.
            do {
                // Create list with changes, for all messages in the folder
                val changes: ChangeCollection<ItemChange> = exchangeService.syncFolderItems(
                    gmailApi.toFolderId(label.label),
                    PropertySet.FirstClassProperties,
                    null,
                    250,
                    SyncFolderItemsScope.NormalItems,
                    syncState
                )
                // Loop through all item changes.
                for (change in changes) {
                    if (change == null) continue
                    when (change.changeType) {
                        ChangeType.ReadFlagChange -> {
                            var mail = MailManager.mailStorage.messages.findByMailId(gmailApi.mailAccount.pk, change.itemId.uniqueId)
                            if (mail != null) {
                                // Read-State aktualisieren
                                mail.seen = change.isRead
                                MailManager.mailStorage.messages.save(mail)
                            }
                        }
                        ChangeType.Delete -> {
                            // Loeschen
                            val mail = MailManager.mailStorage.messages.findByMailId(gmailApi.mailAccount.pk, change.itemId.uniqueId)
                            if (mail != null) {
                                MailManager.mailStorage.messages.items.remove(mail)
                            }
                        }

                        else -> {
                            // Covers the remaining change types, such as creations and updates.
                            // Items that are not EmailMessage instances are skipped.
                            var message = (change.item as? EmailMessage)
                            if (message != null) {
                                ids.add(message.id.uniqueId)
                                mails.add(gmailApi.importMessage(message, label))
                            }
                        }
                    }
                }

                // SyncState aktualisieren
                syncState = changes.syncState;
                // The state is stored after every batch, so an exception in a later batch leaves
                // the label pointing at the last batch that finished.
                synchronized(label) {
                    label.syncState = syncState
                    MailManager.mailStorage.labels.addLabel(label)
                }
            } while (changes.moreChangesAvailable)

            // Runs only after all batches have been processed; any earlier exception skips it.
            ExchangeMailAdapter.prefetchContents(gmailApi, progressView)

        } catch (e: java.lang.Exception) {
            // Errors on sync will be ignored
            e.printStackTrace();
        }
    }
}
