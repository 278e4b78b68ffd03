/*
 * Converts mail labels to display text and back, adding the owning account's name when more than
 * one account exists.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.network.mail.MailManager
import javafx.util.StringConverter
import org.apache.commons.lang.StringUtils

class MailLabelStringConverter internal constructor() : StringConverter<MailLabel>() {
    private fun labelText(mailLabel: MailLabel?): String? {
        // With two accounts, the label "Inbox" of the account "Work" reads "Inbox (Work)", while
        // the unified inbox shows only its name. A null label yields "missing label".
        return if (MailManager.getMailStorage().accountStore.items.size > 1) {
            if (mailLabel === MailManager.getMailStorage().unifiedInbox) mailLabel?.name
                ?: "missing label"
            else if (mailLabel != null) {
                val label = mailLabel.name ?: "missing label"
                val account = MailManager.getMailStorage().accountStore.getByPk(mailLabel.fkMailAccount)

                "$label (${account?.name})"
            } else
                "missing label"
        } else
            mailLabel?.name ?: "missing label"
    }

    override fun toString(`object`: MailLabel?): String? {
        return labelText(`object`)
    }

    override fun fromString(string: String?): MailLabel? {
        // Matches by rendered text over the storage labels only. first() throws
        // NoSuchElementException when no label matches.
        return MailManager.getMailStorage().labels.items.filter { StringUtils.equals(labelText(it), string) }.first()
    }
}
