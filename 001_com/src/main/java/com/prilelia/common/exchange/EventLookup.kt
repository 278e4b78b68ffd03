/*
 * Wraps one event so that calling it later resolves that event against the account's calendar
 * data.
 */
package com.prilelia.common.exchange

import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.model.db.SimpleEvent

class EventLookup(private val account: ExchangeGraphSyncer, private val outlookEvent: Event) :
    kotlin.jvm.functions.Function0<SimpleEvent?> {
    /**
     * Resolution runs again on every call and returns null when the event cannot be resolved.
     */
    override fun invoke(): SimpleEvent? {
        return account.calendarData.resolveEvent(outlookEvent);
    }
}
