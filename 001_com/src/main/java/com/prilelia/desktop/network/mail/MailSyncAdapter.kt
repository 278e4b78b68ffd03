/*
 * Declares the operations a mail backend offers: syncing, listing and loading messages, changing
 * flags, managing labels, downloading attachments and closing.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.model.db.mails.MailThread
import com.prilelia.desktop.view.mails.FolderChangeListener
import com.prilelia.desktop.view.mails.SyncMailsProgressView
import javafx.beans.property.BooleanProperty
import javafx.collections.ObservableList
import java.io.OutputStream

interface MailSyncAdapter {

    /**
     * The progress view may be null, and the options say what to sync.
     */
    fun syncMails(progressView: SyncMailsProgressView?, options: MailSyncOptions)

    /**
     * Returns an observable list for a search within one label and accepts an optional Runnable
     * named onSync.
     */
    fun getMessages2(search: String, selectedLabel: MailLabel, onSync: Runnable?): ObservableList<MailMessage>

    fun loadMessageParts(message: MailMessage, contentType: String, loadOptions: MailManager.LoadMailParts, loadRaw: Boolean): MailMessage
    /**
     * Unlike findMessage, this lookup declares a non-null result.
     */
    fun getMessage2(accountId: String, uidOrMessageId: String): MailMessage
    /**
     * May return null.
     */
    fun findMessage(accountId: String, uid: String): MailMessage?
    fun exportMessage(message: MailMessage, out: OutputStream)

    /**
     * Each flag setter takes true or false, so one method both sets and clears the flag.
     */
    fun setStarred(message: MailMessage, setTrue: Boolean)

    fun setRead(message: MailMessage, setTrue: Boolean)
    fun setArchived(message: MailMessage, setTrue: Boolean)
    fun setDeleted(message: MailMessage, setTrue: Boolean)

    /**
     * One overload takes a label and the other takes a label name.
     */
    fun syncLabel(label: MailLabel, folderChangeListener: FolderChangeListener)
    fun syncLabel(labelName: String, folderChangeListener: FolderChangeListener)
    fun saveLabel(label: MailLabel)
    fun saveMessages(messages: List<MailMessage>)

    fun findParentMessage(account: MailAccount, message: MailMessage, messageHeaders: MailMessage?, thread: MailThread?): MailMessage?
    fun deleteLabel(label: MailLabel)

    /**
     * The attachment is chosen by index i; the optional callback receives a MailMessage, and
     * progress is reported through progressListener.
     */
    fun downloadAttachment(mailMessage: MailMessage, i: Int, callback: ((MailMessage) -> Unit)?, loadedIgnoreAttachments: BooleanProperty, progressListener: ProgressListener)
    fun getLabel(name: String): MailLabel
    fun renameLabel(label: MailLabel, newName: String)
    /**
     * List overload of setRead for several messages at once.
     */
    fun setRead(messages: List<MailMessage>, setTrue: Boolean)
    /**
     * The label here is nullable, while removeLabel needs a non-null label.
     */
    fun addLabel(mailItem: MailMessage, label: MailLabel?)
    fun removeLabel(mailItem: MailMessage, label: MailLabel)
    fun close()

}
