/*
 * Reconciles a message's received labels with its stored label-to-message relations and writes the
 * results to the owner store's cache. A label and a relation correspond when the label key
 * matches.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.common.formatting.ListSyncCallback
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailLabelToMessage
import com.prilelia.desktop.model.db.mails.MailMessage
import java.util.Locale

class LabelSyncHandler(private val message: MailMessage, private val folderUids: List<FolderUid>?, private val owner: MailLabelStore) : ListSyncCallback<MailLabel, MailLabelToMessage> {
    override fun matches(received: MailLabel, inDb: MailLabelToMessage): Boolean {
        return received.pk == inDb.fkMailLabel
    }

    override fun onAdded(received: MailLabel) {
        // The UID comes from the first folder whose name equals the label name ignoring case, so
        // folder "INBOX" matches label "Inbox". With no match or no folder list, the unknown-UID
        // marker is stored.
        val mailLabelToMessage = MailLabelToMessage(
            message.fkMailAccount,
            received.pk,
            message.pk,
            folderUids?.firstOrNull { it.foldername.lowercase(Locale.getDefault()) == received.name.lowercase(Locale.getDefault()) }?.uid ?: MailLabelToMessage._UNKNOWN_UID
        )
        owner.mailObjectsCache.insert(mailLabelToMessage)
    }

    override fun onUpdated(received: MailLabel, inDb: MailLabelToMessage) {
        // Without a folder list the stored relation is left untouched. With several matching
        // folders, each one is written in turn and the last one's UID remains.
        val filtered = folderUids?.filter { it.foldername.lowercase(Locale.getDefault()) == received.name.lowercase(Locale.getDefault()) } ?: return
        for (folderUid in filtered) {
            inDb.mailUid = folderUid.uid
            owner.mailObjectsCache.put(inDb)
        }
    }

    override fun onRemoved(inDb: MailLabelToMessage) {
        owner.mailObjectsCache.delete(inDb)
    }

}
