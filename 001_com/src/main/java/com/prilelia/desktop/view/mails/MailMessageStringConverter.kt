/*
 * Gives a message's item text as its sender, followed by a space and its subject.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.view.ItemTextProvider

class MailMessageStringConverter : ItemTextProvider<MailMessage> {
    override fun toText(obj: MailMessage): String {
        return obj.mailFrom + ' ' + obj.subject
    }
}
