/*
 * Tells ListSyncer how to reconcile labels received from the server with stored ones. Labels are
 * matched by their label string. New labels are saved as fresh records tied to the account,
 * changed ones are updated in place and saved, and unmatched stored ones are removed from the
 * items collection.
 */
package com.prilelia.desktop.network.exchange

import com.prilelia.common.formatting.ListSyncCallback
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.network.mail.MailManager
import org.apache.commons.lang.StringUtils

class LabelSyncCallback(private val sync: ExchangeMailAdapter) : ListSyncCallback<MailLabel, MailLabel> {

    /**
     * A new MailLabel is built instead of saving the received object, and fkMailAccount is set
     * from the adapter's account.
     */
    override fun onAdded(added: MailLabel) {
        val label = MailLabel()
        label.fkMailAccount = sync.mailAccount.pk
        label.label = added.label
        copyLabelFields(label, added)
        MailManager.getMailStorage().labels.save(label)
    }


    /**
     * Copies all fields which change when syncing the label.
     */
    private fun copyLabelFields(label: MailLabel, added: MailLabel) {
        label.name = added.name
        label.messagesTotal = added.messagesTotal
        label.messagesUnread = added.messagesUnread
        label.isInbox = added.isInbox
        label.attributes = added.attributes
    }


    override fun matches(t1: MailLabel, t2: MailLabel): Boolean {
        // StringUtils.equals treats two nulls as equal and null versus non-null as different.
        return StringUtils.equals(t1.label, t2.label)
    }


    override fun onUpdated(received: MailLabel, inDb: MailLabel) {
        // Only a difference in name, either count or attributes triggers a save. isInbox is copied
        // along but does not trigger one by itself.
        if (!StringUtils.equals(inDb.name, received.name)
                || inDb.messagesTotal != received.messagesTotal
                || inDb.messagesUnread != received.messagesUnread
                || !StringUtils.equals(inDb.attributes, received.attributes)) {
            copyLabelFields(inDb, received)
            MailManager.getMailStorage().labels.save(inDb)
        }
    }

    override fun onRemoved(matchNotFound: MailLabel) {
        // Removes the label from the in-memory items collection; no save or delete is called here.
        MailManager.getMailStorage().labels.items.remove(matchNotFound)
    }

}
