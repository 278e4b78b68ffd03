/*
 * Logs the message pk and then saves the message. The pk is read before save, so it shows the
 * value it had before saving.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.persistency.Database
import java.util.logging.Logger

internal object MailMessageSaver : Function1<MailMessage, Unit> {
    override fun invoke(mailMessage: MailMessage) {
        Logger.getGlobal().info("Saved message ${mailMessage.pk}")
        Database.getInstance().save(mailMessage)
    }
}
