/*
 * Returns true when the message's HTML body never mentions "cid:" plus the attachment's cid, so
 * removeIf drops it.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailAttachment

class InlineAttachmentFilter(private val panel: MailAttachmentsPanel) : (MailAttachment) -> Boolean {
    override fun invoke(attachment: MailAttachment): Boolean {
        return !panel.mailMessage.bodyHtml.contains("cid:" + attachment.cid)
    }
}
