package com.prilelia.desktop.network.calengooserver.calendars.json

/**
 * The result of a local calendar sync, holding the events.
 */
class EventsSyncResult(val events: List<LocalSyncEvent> = ArrayList())
