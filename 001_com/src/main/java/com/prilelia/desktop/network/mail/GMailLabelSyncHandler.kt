/*
 * Reconciles labels received from the mail API with the stored MailLabel rows of one account
 * through the ListSyncCallback hooks. Pairs are found by matches. Unmatched received labels become
 * new labels in the cache's items list. Matched ones are updated in place and saved through the
 * cache. Stored labels with no received counterpart are removed from items.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.common.formatting.ListSyncCallback
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailLabel.LabelType
import com.prilelia.desktop.model.json.GMailLabels
import org.apache.commons.lang.StringUtils

/**
 * Callback to handle the [GMailLabels] received from the API.
 */
class GMailLabelSyncHandler(private val account: MailAccount, private val labelCache: MailLabelCache) : ListSyncCallback<GMailLabels.GMailLabel, MailLabel> {
    override fun onAdded(received: GMailLabels.GMailLabel) {
        val label = MailLabel(
            account.pk,
            received.id,
            received.name,
            if (StringUtils.equals(LabelType.SYSTEM.typename, received.type)) LabelType.SYSTEM else LabelType.USER
        )
        labelCache.items.add(label)
    }

    override fun onUpdated(received: GMailLabels.GMailLabel, inDb: MailLabel) {
        inDb.name = received.name
        inDb.messageListVisibility = received.messageListVisibility
        inDb.labelListVisibility = received.labelListVisibility
        inDb.type = received.type
        inDb.pathSeparator = "/"
        inDb.folderType = 3
        // Counters are copied only when the API sends them, so a null keeps the stored count
        // rather than clearing it.
        received.messagesTotal?.also { inDb.messagesTotal = it }
        received.messagesUnread?.also { inDb.messagesUnread = it }
        received.threadsTotal?.also { inDb.threadsTotal = it }
        received.threadsUnread?.also { inDb.threadsUnread = it }
        // Unlike onAdded, the updated label goes through the cache's save rather than directly
        // into items.
        labelCache.addLabel(inDb)
    }

    override fun onRemoved(inDb: MailLabel) {
        labelCache.items.remove(inDb)
    }

    /**
     * Pairs are keyed on the API id held in the label field, not on the name, so a renamed label
     * is updated rather than removed and re-added.
     */
    override fun matches(received: GMailLabels.GMailLabel, inDb: MailLabel): Boolean {
        return received.id == inDb.label
    }
}
