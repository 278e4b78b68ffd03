/*
 * Lets callers get selected attachments, single or many, and remove attachments from a list.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailAttachment

interface AttachmentSelection {
    fun getSelectedAttachments(): List<MailAttachment>
    fun getSelectedAttachment(): MailAttachment?
    fun removeAttachments(items: List<MailAttachment>)
}
