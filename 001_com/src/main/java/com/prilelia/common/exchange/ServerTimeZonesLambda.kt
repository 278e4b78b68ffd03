/*
 * Deferred call that reads serverTimeZones from the sync manager's ExchangeService on each
 * invocation.
 */
package com.prilelia.common.exchange

internal class ServerTimeZonesLambda(private val syncManager: ExchangeCalendarSyncManager): () -> Any? {
    override fun invoke(): Any? {
        return syncManager.exchangeService.serverTimeZones
    }
}
