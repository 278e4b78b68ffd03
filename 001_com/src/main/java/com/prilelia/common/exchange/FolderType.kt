package com.prilelia.common.exchange

import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName

/**
 * The default folders of an Exchange mailbox: the identifier stored locally (as idurl of the calendar or task list)
 * for each, and the well-known folder on the server it stands for.
 */
enum class FolderType(val folderId: String, val wellKnownFolderName: WellKnownFolderName?) {
    PRILELIA_EXCHANGE_CALENDAR("prilelia_exchange_calendar", WellKnownFolderName.Calendar),
    PRILELIA_EXCHANGE_TASKS("prilelia_exchange_tasks", WellKnownFolderName.Tasks)
}
