/*
 * Wraps an EntityCache of allowed addresses and forwards every cache operation to the delegate. It
 * adds isAllowed, which checks an address against the cached items.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.desktop.model.db.mails.MailImageDownloadAllowedEmail
import com.prilelia.desktop.persistency.EntityCache
import com.prilelia.desktop.persistency.ObservableEntityList
import org.apache.commons.lang.StringUtils
import java.util.logging.Logger
import javax.mail.internet.AddressException
import javax.mail.internet.InternetAddress

class MailImageDownloadAllowedEmailCache(private val delegate: EntityCache<MailImageDownloadAllowedEmail>) : EntityCache<MailImageDownloadAllowedEmail> {

    override val items: ObservableEntityList<MailImageDownloadAllowedEmail> get() = delegate.items
    override fun addAll(obj: List<MailImageDownloadAllowedEmail>) = delegate.addAll(obj)
    override fun getByPk(pk: Int) = delegate.getByPk(pk)
    override fun save(obj: MailImageDownloadAllowedEmail) = delegate.save(obj)
    override fun remove(obj: MailImageDownloadAllowedEmail) = delegate.remove(obj)

    fun isAllowed(email: String?): Boolean {
        // A null address is never allowed.
        if (email == null) {
            return false
        }
        val normalizedAddress = try {
            InternetAddress(email).address
        } catch (e: AddressException) {
            Logger.getGlobal().warning(e.localizedMessage)
            email
        }
        return items.find { StringUtils.equals(it.email, email) || StringUtils.equals(it.email, normalizedAddress) } != null
    }

}
