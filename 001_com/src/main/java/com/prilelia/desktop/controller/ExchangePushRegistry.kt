/*
 * Keeps one ExchangeSubscription per Exchange connection and adds each registered push
 * configuration to it as a listener, all under a lock on the list.
 */
package com.prilelia.desktop.controller

import com.prilelia.common.exchange.ExchangeConnection

object ExchangePushRegistry {
    private val subscriptions = ArrayList<ExchangeSubscription>()

    fun register(pushExchangeConfiguration: ExchangePushConfiguration, exchangeCalendarSyncManager: ExchangeConnection) {
        synchronized(subscriptions) {
            var subscription = subscriptions.firstOrNull { it.exchangeConnection.isSameConnection(exchangeCalendarSyncManager) }
            if (subscription === null) {
                subscription = ExchangeSubscription(exchangeCalendarSyncManager)
                subscriptions.add(subscription)
            }
            subscription.listeners.add(PushListener(pushExchangeConfiguration, subscription.collectFolderIds(pushExchangeConfiguration)))
            // connect opens a stream only the first time, so later registrations for the same
            // connection just add listeners.
            subscription.connect()
        }
    }
}
