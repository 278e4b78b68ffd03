/*
 * Stores a MailLabel as its primary key and restores it by looking that key up in the mail
 * storage's labels.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.persistency.ValueIndexCodec

class MailLabelKeyMapper : ValueIndexCodec<MailLabel> {
    override fun indexOf(value: MailLabel?): Int {
        // A null label maps to -1.
        return value?.pk ?: -1
    }

    override fun valueAt(index: Int): MailLabel? {
        val mailStorage = MailManager.mailStorage
        return mailStorage.labels.findLabelById(index)
    }
}
