/*
 * Declares the notifications an Exchange sync raises: the overall result with its progress
 * listener, the events fetched for an account, and the calendars fetched.
 */
package com.prilelia.common.exchange

interface ExchangeSyncCallback {
    fun onSyncResult(
        callback: com.prilelia.common.formatting.SyncProgressListener,
        settings: com.prilelia.notshared.CalendarSettings
    );
    /**
     * The event list may be null.
     */
    fun onEventsFetched(accountSettings : com.prilelia.notshared.CalendarSettings, calendarEvents : MutableList<com.prilelia.desktop.model.db.Event>?);
    fun onCalendarsFetched(calendars: List<com.prilelia.desktop.model.db.Calendar>);
}
