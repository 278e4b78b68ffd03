/*
 * Runs the same shared-mailbox editing flow for a MailAccount. Assigning account loads its stored
 * shared entries into sharedCalendars and the inherited list view. persistSharedCalendars joins
 * the list view's addresses with commas and saves the account through MailManager's account store.
 * New addresses are checked against the Inbox folder with the Exchange service of an
 * ExchangeMailAdapter built for the account, so account must be set before adding or saving.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.SettingsTransfer
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.network.exchange.ExchangeMailAdapter
import com.prilelia.desktop.network.mail.MailManager
import com.sun.javafx.collections.ObservableListWrapper
import microsoft.exchange.webservices.data.core.ExchangeService
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName

class ExchangeSharedMailFolders: ExchangeSharedResources(){
    var account: MailAccount? = null
        set(value){
            field = value
            // Shared folders are stored as a comma-separated list of e-mail addresses
            val calendarString = account!!.exchangeSharedCalendars
            sharedCalendars = calendarString ?: mutableListOf()
            listViewSharedCalendars.items = ObservableListWrapper(
                sharedCalendars.map { s -> SettingsTransfer(s) }.toMutableList()
            )
        }

    override fun getFolderName() = WellKnownFolderName.Inbox

    override fun persistSharedCalendars() {
        account!!.setExchangeSharedCalendars(listViewSharedCalendars.items.map { t -> t.email }.joinToString(","))
        MailManager.mailStorage.accountStore.save(account!!)
    }

    override fun createExchangeService(): ExchangeService {
        return ExchangeMailAdapter(account!!, MailManager.mailStorage, programSettings.bundle)
            .exchangeService
    }
}
