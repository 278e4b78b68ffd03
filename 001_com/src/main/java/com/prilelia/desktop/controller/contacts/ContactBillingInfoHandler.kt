/*
 * Stores a text value as the contact's billing information, trimming leading and trailing
 * whitespace, so "  ACME  " is stored as "ACME".
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.Contact
import org.apache.commons.lang.StringUtils

internal class ContactBillingInfoHandler(private val contact: Contact) :
    (String) -> Unit
{
    override fun invoke(value: String) {
        contact.billingInformation = StringUtils.trim(value)
    }
}
