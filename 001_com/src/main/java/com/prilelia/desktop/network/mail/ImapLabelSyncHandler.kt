package com.prilelia.desktop.network.mail

import com.prilelia.common.formatting.ListSyncCallback
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailLabel.LabelType
import com.prilelia.desktop.network.imap.FolderEntry
import com.sun.mail.imap.IMAPFolder
import java.util.logging.Logger
import javax.mail.MessagingException

class ImapLabelSyncHandler(private val account: MailAccount, private val labelCache: MailLabelCache, private val syncOptions: MailSyncOptions) : ListSyncCallback<FolderEntry, MailLabel> {
    override fun onAdded(received: FolderEntry) {
        var name = received.fullName
        var type = LabelType.USER
        if (name.startsWith('\\')) {
            name = name.substring(1)
            type = LabelType.SYSTEM
        }
        val label = MailLabel(
            account.pk,
            name,
            name,
            type
        )
        label.messageListVisibility = "show"
        label.labelListVisibility = "labelShow"
        label.folderType = received.folder.type
        label.attributes = (received.folder as? IMAPFolder)?.attributes?.joinToString(separator = " ")
        labelCache.items.add(label)
    }

    override fun onUpdated(received: FolderEntry, inDb: MailLabel) {
        inDb.label = received.fullName
        inDb.name = received.fullName
        inDb.messageListVisibility = "show"
        inDb.labelListVisibility = "labelShow"
        inDb.type = "user"
        try {
            inDb.pathSeparator = received.folder.separator.toString()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        inDb.folderType = received.folder.type
        inDb.attributes = (received.folder as? IMAPFolder)?.attributes?.joinToString(separator = " ")
        if (syncOptions.loadUnreadCount) {
            try {
                inDb.messagesTotal = received.folder.getMessageCount()
                inDb.messagesUnread = received.folder.getUnreadMessageCount()
            } catch (e: MessagingException) {
                Logger.getGlobal().warning(e.localizedMessage)
            }
        }
        labelCache.addLabel(inDb)
    }

    override fun onRemoved(inDb: MailLabel) {
        labelCache.items.remove(inDb)
    }

    override fun matches(received: FolderEntry, inDb: MailLabel): Boolean {
        return received.fullName == inDb.label && received.fullName.startsWith('\\') == (inDb.type == MailLabel.LabelType.SYSTEM.typename)
    }
}
