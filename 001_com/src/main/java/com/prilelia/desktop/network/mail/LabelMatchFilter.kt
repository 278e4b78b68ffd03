/*
 * Predicate that selects the label-to-message relations whose label key equals the given label's
 * primary key.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailLabelToMessage

class LabelMatchFilter(private val mailLabel: MailLabel?) : (MailLabelToMessage) -> Boolean {
    override fun invoke(mailLabelToMessage: MailLabelToMessage): Boolean {
        // A null label matches nothing, so every relation is rejected.
        return mailLabel?.run { mailLabelToMessage.fkMailLabel == pk } ?: false
    }
}
