/*
 * Maps a label-to-message link to the fkMailMessage key it points at.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.desktop.model.db.mails.MailLabelToMessage

internal object MailLabelMessageIdGetter : Function1<MailLabelToMessage, Int> {
    override fun invoke(label: MailLabelToMessage) = label.fkMailMessage
}
