/*
 * Edits the shared calendar mailboxes attached to a calendar Account. Assigning account splits its
 * stored comma-separated string into sharedCalendars and the inherited list view.
 * persistSharedCalendars joins the list view back into one string and stores the account through
 * AccountManager. Because the add and save paths dereference account, it must be assigned before
 * either runs.
 */
package com.prilelia.desktop.controller

import com.prilelia.common.exchange.ExchangeCalendarSyncManager
import com.prilelia.desktop.foundation.SettingsTransfer
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.AccountManager
import com.prilelia.notshared.CalendarSettings
import com.sun.javafx.collections.ObservableListWrapper
import microsoft.exchange.webservices.data.core.ExchangeService
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName

class ExchangeSharedCalendars: ExchangeSharedResources() {
    var account : Account? = null
        set(value) {
            field = value
            // Shared calendars are stored as a comma-separated list of e-mail addresses
            val calendarString = account!!.exchangeSharedCalendars
            sharedCalendars = (calendarString?.split(",")?.filter{it.isNotBlank()}?.toMutableList() ?: mutableListOf())
            listViewSharedCalendars.items = ObservableListWrapper(
                sharedCalendars.map { s -> SettingsTransfer(s) }.toMutableList()
            )
        }

    override fun getFolderName() = WellKnownFolderName.Calendar

    override fun persistSharedCalendars() {
        account!!.exchangeSharedCalendars = listViewSharedCalendars.items.map { t -> t.email }.joinToString(",")
        AccountManager.getInstance(programSettings.bundle).addAccount(account)
    }

    override fun createExchangeService(): ExchangeService {
        // programSettings must also be a CalendarSettings, or this cast throws ClassCastException.
        return ExchangeCalendarSyncManager(programSettings.calendarData, account!!, programSettings as CalendarSettings)
            .exchangeService
    }
}
