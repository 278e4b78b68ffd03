/*
 * Deferred call that resolves the held event through the sync manager's calendarData on each
 * invocation.
 */
package com.prilelia.common.exchange

import com.prilelia.desktop.model.db.Event

internal class EventLookupLambda(private val syncManager: ExchangeCalendarSyncManager, private val event: Event): () -> Event {
    override fun invoke(): Event {
        return syncManager.calendarData.resolveEvent(event)
    }
}
