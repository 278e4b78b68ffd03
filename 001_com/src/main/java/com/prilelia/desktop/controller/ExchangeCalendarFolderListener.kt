/*
 * Tells the Exchange push mechanism which calendar folder to watch. On each change notification,
 * it collects the matching local calendars of the account and hands them to the sync manager.
 * getFolderIds must run first: it binds to the well-known Calendar folder and stores that folder's
 * unique id. onFolderChanged later compares that id against the event's folder id.
 */
package com.prilelia.desktop.controller

import com.prilelia.common.exchange.ExchangeCalendarSyncManager
import com.prilelia.common.exchange.FolderType
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.util.logging.Logger
import microsoft.exchange.webservices.data.core.PropertySet
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName
import microsoft.exchange.webservices.data.notification.FolderEvent
import microsoft.exchange.webservices.data.property.complex.FolderId

class ExchangeCalendarFolderListener(private val syncManager: ExchangeCalendarSyncManager, private val programSettings: LayoutContext): ExchangePushConfiguration {
	var calendarFolderId: String? = null
	override fun getFolderIds(): List<FolderId> {
		val folderCalendarId = FolderId(WellKnownFolderName.Calendar)
		calendarFolderId = syncManager.exchangeService.bindToFolder(
				FolderId.getFolderIdFromWellKnownFolderName(
						WellKnownFolderName.Calendar
				), PropertySet.FirstClassProperties
		).id.uniqueId

		// Returns the well-known folder id, not the bound unique id, as the single subscribed
		// folder.
		return ArrayList<FolderId>().apply {
			add(folderCalendarId)
		}
	}

	override fun onFolderChanged(folderEvent: FolderEvent) {
		Logger.getGlobal().info("Exchange calendars changed")
		println("Folder has changed: ${folderEvent.folderId}")
		val calendarsChanged = mutableListOf<Calendar>()
		folderEvent.folderId.folderName?.let{println("Well known folder ${it.name}")}
		// Calendars whose idurl equals the changed folder's unique id are collected.
		programSettings.database.getCalendarsOfAccount(syncManager.account)
				.filter { it.idurl == folderEvent.folderId.uniqueId }.forEach {
					println("=calendar ${it.displayTitle}")
					calendarsChanged.add(it)
				}
		// When the changed folder is the default calendar folder, calendars carrying the
		// PRILELIA_EXCHANGE_CALENDAR folder id are added as well.
		if (calendarFolderId == folderEvent.folderId.uniqueId) {
			// prilelia events changed
			programSettings.database.getCalendarsOfAccount(syncManager.account)
					.filter { it.idurl == FolderType.PRILELIA_EXCHANGE_CALENDAR.folderId }.let {
				calendarsChanged.addAll(
						it
				)
			}
		}
		// The sync manager is called even when no calendar matched and the list is empty.
		syncManager.onCalendarsFetched(calendarsChanged)
	}
}
