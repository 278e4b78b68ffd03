/*
 * Moves a message to a single named label of its account. It finds or creates that label, marks
 * every existing label link of the message as deleted, and adds one new link to it. Nothing is
 * stored here: the changed links and the message are appended to the caller's two lists with
 * needsUpload set, and the caller must save them.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.desktop.model.db.mails.MailLabelToMessage
import com.prilelia.desktop.model.db.mails.MailMessage

internal class MailLabelLinker(private val manager: MailManager, private val labelName: String) : (MailMessage, MutableList<MailMessage>, MutableList<MailLabelToMessage>) -> Unit {
    override fun invoke(mailMessage: MailMessage, messagesToSave: MutableList<MailMessage>, labelToMessagesToSave: MutableList<MailLabelToMessage>) {
        // The first lookup matches the label name exactly among the account's sorted labels, and
        // only then falls back to getOrCreateLabel.
        var exchangeLabel = MailManager.getMailStorage().labels.getSortedLabels(mailMessage.fkMailAccount).firstOrNull { it.label == labelName }
                ?: MailManager.getMailStorage().labels.getOrCreateLabel(mailMessage.fkMailAccount, labelName, false, true)

        // The second attempt calls getOrCreateLabel with the two boolean flags swapped.
        if (exchangeLabel == null) {
            exchangeLabel = MailManager.getMailStorage().labels
                    .getOrCreateLabel(mailMessage.fkMailAccount, labelName, true, false)
        }

        // As a last resort the sync adapter is asked for the label by name, and then the local
        // store is tried once more; account!! throws if the message's account key is not in the
        // store.
        if (exchangeLabel == null) {
            val account = MailManager.getMailStorage().accountStore.getByPk(mailMessage.fkMailAccount)
            (MailManager.getSyncAdapterFor(account!!)).getLabel(labelName)
            exchangeLabel = MailManager.getMailStorage().labels
                    .getOrCreateLabel(mailMessage.fkMailAccount, labelName, true, false)
        }

        // If every attempt returned null, neither list nor the message is touched.
        if (exchangeLabel != null) {
            // Mark all existing label links of the message as deleted.
            for (labelToMessageToDelete in MailManager.getMailStorage().labelMessages
                    .getLabelToMessages(mailMessage.pk)) {
                labelToMessageToDelete.needsUpload = true
                labelToMessageToDelete.deleted = true
                labelToMessagesToSave.add(labelToMessageToDelete)
            }

            // The UID of the new link is not known yet.
            val labelToMessageNew = MailLabelToMessage(mailMessage.fkMailAccount,
                    exchangeLabel!!.pk, mailMessage.pk, MailLabelToMessage._UNKNOWN_UID)
            // The old link to this same label, if there was one, is deleted in the loop above, and
            // this new link replaces it.
            labelToMessageNew.needsUpload = true
            labelToMessagesToSave.add(labelToMessageNew)

            // The message is queued as well, so the caller saves it together with its links.
            mailMessage.needsUpload = true
            messagesToSave.add(mailMessage)
        }
    }
}
