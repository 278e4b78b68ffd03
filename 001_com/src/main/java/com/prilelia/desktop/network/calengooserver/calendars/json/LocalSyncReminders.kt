package com.prilelia.desktop.network.calengooserver.calendars.json

/**
 * A list of reminders to be synced.
 */
class LocalSyncReminders(val reminders: List<LocalSyncReminder> = ArrayList())
