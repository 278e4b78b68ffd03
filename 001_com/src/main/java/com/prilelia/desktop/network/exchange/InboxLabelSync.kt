/*
 * Resolves the inbox's unique id on the given ExchangeService and looks for this account's stored
 * label with that value. If the adapter has no current label yet and a match exists, it makes that
 * label current and creates an ExchangePushSubscriber for it. When a current label is already set
 * or no label matches, nothing changes. It always returns Unit.
 */
package com.prilelia.desktop.network.exchange

import com.prilelia.desktop.controller.ExchangeInboxPush
import com.prilelia.desktop.controller.ExchangePushSubscriber
import com.prilelia.desktop.network.mail.MailManager
import microsoft.exchange.webservices.data.core.ExchangeService
import microsoft.exchange.webservices.data.core.PropertySet
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName
import microsoft.exchange.webservices.data.property.complex.FolderId

@Suppress("unused")
internal class InboxLabelSync(private val exchangeSync: ExchangeMailAdapter) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        val inboxFolderId = (p1 as ExchangeService).bindToFolder(FolderId.getFolderIdFromWellKnownFolderName(
                WellKnownFolderName.Inbox), PropertySet.IdOnly).getId().getUniqueId()
        // This guard keeps a later call from creating a second subscriber once a current label is
        // set.
        if (exchangeSync.currentLabel == null) {
            val label = MailManager.getMailStorage().labels
                    .getSortedLabels(exchangeSync.mailAccount.pk).filter { it.label == inboxFolderId }.firstOrNull()
            if (label != null) {
                exchangeSync.currentLabel = label

                // Subscribe to push notifications for the inbox label.
                ExchangePushSubscriber(exchangeSync, ExchangeInboxPush(exchangeSync, label))
            }
        }
        return Unit
    }

}
