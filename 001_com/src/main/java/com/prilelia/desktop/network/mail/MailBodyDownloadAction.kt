/*
 * Runs one download for a single mail message as a no-argument function. It looks up the message's
 * account and asks that account's sync adapter to download, passing a MailSyncCallback bound to
 * the given list and order, so whatever the adapter reports is inserted into that list.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.desktop.model.db.mails.MailMessage
import javafx.beans.property.BooleanProperty
import javafx.collections.ObservableList

internal class MailBodyDownloadAction(private val continueDownloadOfRelatedMessages: BooleanProperty, private val message: MailMessage,
                                      private val progressListener: ProgressListener, private val messages: ObservableList<MailMessage>,
                                      private val newestFirst: Boolean) : () -> Unit {
    override fun invoke() {
        // The shared flag is checked once here and also handed on to the adapter, so clearing it
        // stops the action before any lookup is made.
        if (continueDownloadOfRelatedMessages.get()) {
            val account = MailManager.getMailStorage().accountStore.getByPk(message.fkMailAccount)
            // An unknown account key makes the action do nothing.
            if (account != null) {
                (MailManager.getSyncAdapterFor(account)).downloadAttachment(
                        message, 100, MailSyncCallback(messages, newestFirst), continueDownloadOfRelatedMessages, progressListener)

            }
        }
    }
}
