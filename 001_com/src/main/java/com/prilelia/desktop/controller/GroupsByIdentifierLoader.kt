/*
 * Builds an identifier-to-group map of the current account's cached groups.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.model.db.ContactGroup
import com.prilelia.desktop.network.contacts.ContactManager

/**
 * Maps the account's contact groups by their identifier.
 */
class GroupsByIdentifierLoader(private val syncController: ExchangeContactSync) : () -> Map<String, ContactGroup> {
    /**
     * When identifiers repeat, associateBy keeps the last group in cache order.
     */
    override fun invoke(): Map<String, ContactGroup> =
        ContactManager.getInstance()!!.groupCache.items.filter { it.fkAccount == syncController.account.pk }
            .associateBy { it.identifier }
}
