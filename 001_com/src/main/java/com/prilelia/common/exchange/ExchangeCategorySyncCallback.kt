/*
 * Applies ListSyncer's decisions to the shared ExchangeCalendarSyncManager.exchangeCategories
 * store, pairing received and stored categories by guid.
 */
package com.prilelia.common.exchange

import com.prilelia.common.formatting.ListSyncCallback
import com.prilelia.desktop.model.db.ExchangeCategory

class ExchangeCategorySyncCallback : ListSyncCallback<ExchangeCategory, ExchangeCategory> {
    override fun onRemoved(inDb: ExchangeCategory) {
        ExchangeCalendarSyncManager.exchangeCategories.items.remove(inDb)
    }

    override fun onUpdated(received: ExchangeCategory, inDb: ExchangeCategory) {
        // Fields are copied onto the stored object in place, so its identity in the store is kept
        // before it is saved.
        inDb.colorCode = received.colorCode
        inDb.keyboardShortcut = received.keyboardShortcut
        inDb.name = received.name
        ExchangeCalendarSyncManager.exchangeCategories.save(inDb)
    }

    override fun onAdded(received: ExchangeCategory) {
        ExchangeCalendarSyncManager.exchangeCategories.items.add(received)
    }

    override fun matches(received: ExchangeCategory, inDb: ExchangeCategory): Boolean {
        // Two categories whose guids are both null also count as a match.
        return received.guid == inDb.guid
    }

}
