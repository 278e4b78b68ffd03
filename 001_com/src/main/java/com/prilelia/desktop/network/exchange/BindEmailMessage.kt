/*
 * Loads the Exchange email whose id is the stored message's mailId, fetching the given property
 * set, on the ExchangeService passed as the argument. Any other argument type throws
 * ClassCastException.
 */
package com.prilelia.desktop.network.exchange

import com.prilelia.desktop.model.db.mails.MailMessage
import microsoft.exchange.webservices.data.core.ExchangeService
import microsoft.exchange.webservices.data.core.PropertySet
import microsoft.exchange.webservices.data.core.service.item.EmailMessage
import microsoft.exchange.webservices.data.property.complex.ItemId

@Suppress("unused")
internal class BindEmailMessage(private val message: MailMessage, private val properties: PropertySet) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return EmailMessage.bind(p1 as ExchangeService, ItemId.getItemIdFromString(message.mailId), properties)
    }
}
