/*
 * Deletes a label together with the rows that point at it. MailLabelToMessage and Pop3UID rows
 * with its fkMailLabel go first, and the label entity goes last.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailLabelToMessage
import com.prilelia.desktop.model.db.mails.Pop3UID
import com.prilelia.desktop.persistency.Database

internal object MailLabelDeleter : Function1<MailLabel, Unit> {
    override fun invoke(label: MailLabel) {
        Database.getInstance().deleteWhere("fkMailLabel=?", MailLabelToMessage::class.java, listOf(label.pk))
        Database.getInstance().deleteWhere("fkMailLabel=?", Pop3UID::class.java, listOf(label.pk))
        Database.getInstance().deleteEntity(label)
    }
}
