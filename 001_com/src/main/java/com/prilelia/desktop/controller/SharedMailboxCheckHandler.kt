/*
 * Callback that acts on the result of a shared-mailbox check for one email address. FOUND adds the
 * address to the shared calendar list, saves it and clears the input field. Invalid format, not
 * found and error each show a localized error dialog, and any other result does nothing. The
 * argument arrives untyped and is cast, so a value of another type throws ClassCastException.
 */
package com.prilelia.desktop.controller

import com.prilelia.common.exchange.CheckSharedMailboxResult
import com.prilelia.common.exchange.ExchangeCalendarUtils.CheckSharedMailboxResultType
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.SettingsTransfer
import javafx.application.Platform

internal class SharedMailboxCheckHandler(private val sharedResources: ExchangeSharedResources, private val email: String) : Function1<Any?, Unit> {
    companion object {
        /** Adds the mailbox to the shared calendar list, saves the list and clears the input field. */
        private fun addSharedCalendar(sharedResources: ExchangeSharedResources, email: String) {
            sharedResources.listViewSharedCalendars.items.add(SettingsTransfer(email))
            sharedResources.persistSharedCalendars()
            sharedResources.textFieldEmail.clear()
        }
    }

    override fun invoke(checkSharedMailboxResult: Any?) {
        checkSharedMailboxResult as CheckSharedMailboxResult
        when (checkSharedMailboxResult.result) {
            // runLater defers the change to the JavaFX application thread, where the list view and
            // text field it touches are updated.
            CheckSharedMailboxResultType.FOUND -> Platform.runLater { addSharedCalendar(sharedResources, email) }
            CheckSharedMailboxResultType.INVALID_EMAIL_FORMAT -> DialogUtils.showError(sharedResources.programSettings.resourceBundle.getString("invalidemailaddress"))
            CheckSharedMailboxResultType.NOT_FOUND -> DialogUtils.showError(sharedResources.programSettings.resourceBundle.getString("exchangemailboxnotfound"))
            CheckSharedMailboxResultType.ERROR -> DialogUtils.showError(sharedResources.programSettings.resourceBundle.getString("anerrorhasoccurred"))
            else -> {
            }
        }
    }
}
