/*
 * Keeps the local mail store for one account and folder in step with IMAP folder events, then
 * tells the callback which kind of change happened. Call setFolder first: removals pass the stored
 * folder, which is null until then. If a removal update throws, the folder is resynced in full on
 * a new thread.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.network.mail.MailSyncOptions
import com.sun.mail.imap.IMAPFolder
import javax.mail.event.MessageChangedEvent
import javax.mail.event.MessageCountEvent

class MailFolderListener(private val selectedAccount: MailAccount, private val selectedFolder: MailLabel,
                         private val changeDetectedListener: (MailFolderChangeType, MailLabel) -> Unit): FolderChangeListener {
    private var folder: IMAPFolder? = null

    override fun setFolder(folder: IMAPFolder?) {
        this.folder = folder
    }

    override fun messagesRemoved(e: MessageCountEvent?) {
        try {
            // When the event is null, e?.messages is null; the callback runs only if this update
            // returns without throwing.
            MailManager.updateImapLabels(selectedAccount, e?.messages, selectedFolder, folder)
            changeDetectedListener(MailFolderChangeType.MESSAGE_COUNT, selectedFolder)
        } catch (ex: Exception) {
            // Resync the folder in the background if the update failed.
            Thread {
                // On its own thread, so messagesRemoved returns without waiting for the sync.
                reconnectFolder(this)
            }.start()
        }
    }

    override fun messagesAdded(e: MessageCountEvent?) {
        // Exceptions here are not caught, so a failure also skips the callback.
        MailManager.addLoadedMessages(selectedAccount, e?.messages, selectedFolder)
        changeDetectedListener(MailFolderChangeType.MESSAGE_COUNT, selectedFolder)
    }

    override fun messageChanged(e: MessageChangedEvent) {
        val changeType = e.messageChangeType
        // At most one of flags and labels is true, and the callback reports MESSAGE_FLAGS for
        // either change.
        val flags = changeType == MessageChangedEvent.FLAGS_CHANGED
        val labels = changeType == MessageChangedEvent.ENVELOPE_CHANGED
        MailManager.reloadImapMessage(selectedAccount, e.message, flags, labels, false, selectedFolder)
        changeDetectedListener(MailFolderChangeType.MESSAGE_FLAGS, selectedFolder)
    }

    private fun reconnectFolder(listener: MailFolderListener) {
        val options = MailSyncOptions(listener.selectedFolder)
        MailManager.syncAllMails(syncOptions = options)
    }
}
