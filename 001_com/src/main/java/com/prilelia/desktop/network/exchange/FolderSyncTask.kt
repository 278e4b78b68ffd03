/*
 * Rebuilds an Exchange account's folder labels from the server when applied to an ExchangeService.
 * Labels are collected from three sources: root folders of the adapter's item class, the archive
 * root, and the inbox of each configured shared mailbox. They are then reconciled with the stored
 * labels through ListSyncer and LabelSyncCallback. After that it starts push sync and removes
 * stored messages that no longer belong to any label, returning whether any were removed. Shared
 * mailboxes the server reports as nonexistent are dropped from the account setting, and the
 * account is saved.
 */
package com.prilelia.desktop.network.exchange

import app.content.UiUtils
import com.prilelia.common.formatting.ListSyncer
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.network.mail.MailManager
import microsoft.exchange.webservices.data.core.ExchangeService
import microsoft.exchange.webservices.data.core.PropertySet
import microsoft.exchange.webservices.data.core.enumeration.misc.error.ServiceError
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException
import microsoft.exchange.webservices.data.core.service.folder.Folder
import microsoft.exchange.webservices.data.property.complex.FolderId
import microsoft.exchange.webservices.data.property.complex.Mailbox
import microsoft.exchange.webservices.data.search.FolderView
import org.apache.commons.lang.StringUtils

internal class FolderSyncTask(private val sync: ExchangeMailAdapter) : (Any?) -> Any? {
    /**
     * Synchronize all folders from the Exchange account.
     */
    private fun syncFolders(exchangeService: ExchangeService): Boolean {
        // Sizing the view to Integer.MAX_VALUE asks for every folder in one page, so no paging
        // loop is needed.
        val folders = exchangeService.findFolders(WellKnownFolderName.MsgFolderRoot, FolderView(Integer.MAX_VALUE))
        val labels = ArrayList<MailLabel>()
        // The unique ids of the well-known folders are fetched once with IdOnly and then passed
        // into every addRootFolderLabels call below.
        var inboxFolderId = exchangeService.bindToFolder(FolderId.getFolderIdFromWellKnownFolderName(
                WellKnownFolderName.Inbox), PropertySet.IdOnly).getId().getUniqueId()
        val draftsFolderId = exchangeService.bindToFolder(FolderId.getFolderIdFromWellKnownFolderName(
                WellKnownFolderName.Drafts), PropertySet.IdOnly).getId().getUniqueId()
        val junkFolderId = exchangeService.bindToFolder(FolderId.getFolderIdFromWellKnownFolderName(
                WellKnownFolderName.JunkEmail), PropertySet.IdOnly).getId().getUniqueId()
        val sentFolderId = exchangeService.bindToFolder(FolderId.getFolderIdFromWellKnownFolderName(
                WellKnownFolderName.SentItems), PropertySet.IdOnly).getId().getUniqueId()
        val trashFolderId = exchangeService.bindToFolder(FolderId.getFolderIdFromWellKnownFolderName(
                WellKnownFolderName.DeletedItems), PropertySet.IdOnly).getId().getUniqueId()

        // Loop through the top-level folders.
        for (folder in folders.getFolders().filter { it.folderClass == sync.itemClass }) {
            ExchangeMailAdapter.Companion.addRootFolderLabels(sync, 
                    folder, inboxFolderId, labels, exchangeService, null, draftsFolderId, junkFolderId, sentFolderId,
                    trashFolderId)
        }

        // Also check the online archive folder.
        try {
            // If this bind throws ServiceResponseException, the trace is printed and only the
            // archive is skipped; the other labels still sync.
            val archiveFolder = exchangeService.bindToFolder(FolderId.getFolderIdFromWellKnownFolderName(
                    WellKnownFolderName.ArchiveMsgFolderRoot), PropertySet.FirstClassProperties)
            // The archive is added only when it is not already one of the root folders, so it
            // never yields a duplicate label.
            if (folders.getFolders().filter { it.getId() == archiveFolder.getId() }.isEmpty()) {
                ExchangeMailAdapter.Companion.addRootFolderLabels(sync, 
                        archiveFolder, inboxFolderId, labels, exchangeService, null, draftsFolderId,
                        junkFolderId, sentFolderId, trashFolderId)
            }
        } catch (e: ServiceResponseException) {
            e.printStackTrace()
        }

        val toBeRemovedMailboxes = ArrayList<String>()
        // Blank entries are dropped. A null setting skips the shared-mailbox loop and the account
        // save entirely.
        val shared: MutableList<String>? = sync.mailAccount.getExchangeSharedCalendars()
                ?.filter { it.isNotBlank() }
                ?.toMutableList()
        if (shared != null) {
            for (mailbox: String in shared) {
                try {
                    if (!StringUtils.isBlank(mailbox.trim())) {
                        val subFolderId2 = FolderId(WellKnownFolderName.Inbox, Mailbox.getMailboxFromString(mailbox.trim()))
                        val subFolder2 = Folder.bind(sync.exchangeService, subFolderId2)

                        ExchangeMailAdapter.Companion.addRootFolderLabels(sync, 
                                subFolder2, inboxFolderId, labels, exchangeService, null,
                                draftsFolderId, junkFolderId, sentFolderId, trashFolderId
                        )
                    }
                } catch (e: ServiceResponseException) {
                    // Only ErrorNonExistentMailbox marks a mailbox for removal. Any other service
                    // error is printed and the mailbox stays in the setting.
                    if (e.errorCode == ServiceError.ErrorNonExistentMailbox) {
                        UiUtils.logMessage("Exchange invalid mailbox $mailbox")
                        toBeRemovedMailboxes.add(mailbox)
                    } else {
                        e.printStackTrace()
                    }
                }
            }
            // Removal happens after the loop so the list is not changed while it is being
            // iterated. For example, entries A, B, C with B missing are saved as "A,C".
            if (toBeRemovedMailboxes.size > 0) {
                shared.removeAll(toBeRemovedMailboxes)
                sync.mailAccount.setExchangeSharedCalendars(shared.joinToString(separator = ","))
                MailManager.getMailStorage().accountStore.save(sync.mailAccount)
            }
        }
        // Each gathered label is matched against this account's stored labels; the callback adds
        // new ones, updates changed ones and removes ones no longer found.
        ListSyncer.syncLists(labels, MailManager.getMailStorage().labels.getSortedLabels(sync.mailAccount.pk),
                LabelSyncCallback(sync))
        // Push sync is started only after the stored labels reflect the server.
        sync.initPushSync()
        val messages = MailManager.getMailStorage().messages.items
        val isUnlinked = IsUnlinkedMessage(sync)
        // IsUnlinkedMessage matches this account's messages that have no label links left.
        // removeIf returns true if at least one was removed, and that value becomes the task's
        // result.
        return messages.removeIf { isUnlinked(it) }
    }

    override fun invoke(p1: Any?): Any? {
        // The argument must be an ExchangeService; any other type throws ClassCastException.
        return syncFolders(p1 as ExchangeService)
    }

}
