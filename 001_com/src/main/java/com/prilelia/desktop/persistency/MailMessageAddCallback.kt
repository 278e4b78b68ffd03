/*
 * Callback that hands each mail message to the shared Database instance's save method.
 */
package com.prilelia.desktop.persistency

import com.prilelia.desktop.model.db.mails.MailMessage

object MailMessageAddCallback: (MailMessage) -> Unit
{
    override fun invoke(msg: MailMessage) {
        Database.getInstance().save(msg)
    }
}
