package com.prilelia.common.exchange

import com.prilelia.common.formatting.ListSyncCallback
import com.prilelia.desktop.model.db.ExchangeCategory

class ExchangeCategorySyncCallback : ListSyncCallback<ExchangeCategory, ExchangeCategory> {
    override fun onRemoved(inDb: ExchangeCategory) {
        ExchangeCalendarSyncManager.exchangeCategories.items.remove(inDb)
    }

    override fun onUpdated(received: ExchangeCategory, inDb: ExchangeCategory) {
        val e = received as ExchangeCategory
        val i = inDb as ExchangeCategory
        i.colorCode = e.colorCode
        i.keyboardShortcut = e.keyboardShortcut
        i.name = e.name
        ExchangeCalendarSyncManager.exchangeCategories.save(i)
    }

    override fun onAdded(received: ExchangeCategory) {
        ExchangeCalendarSyncManager.exchangeCategories.items.add(received as ExchangeCategory)
    }

    override fun matches(received: ExchangeCategory, inDb: ExchangeCategory): Boolean {
        return received.guid == inDb.guid
    }

}
