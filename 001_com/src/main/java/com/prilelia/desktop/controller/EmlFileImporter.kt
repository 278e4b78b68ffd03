/*
 * Opens a saved .eml file as a one-message mail thread in a window that shows only the email.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.CalendarActionsManager
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.mails.MailThread2
import com.prilelia.desktop.view.mails.EmailView
import com.prilelia.desktop.view.mails.MessageParser
import javafx.collections.FXCollections
import java.io.File

class EmlFileImporter {
    companion object {
        @JvmStatic
        fun importEmlFile(file: File, calendarActionsManager: CalendarActionsManager) {
            try {
                val message = MessageParser.parseMimeMessage(file.readBytes())
                val convertMessage = MessageParser.convertMessage(message, true, true, true, null, null, true, null, null, null)
                // Account id 0 is set on the converted message instead of a real account id.
                convertMessage.fkMailAccount = 0
                // The message is wrapped in a one-element observable list and also passed as the
                // second argument.
                calendarActionsManager.openMailThreadWindowInMode(MailThread2(FXCollections.singletonObservableList(convertMessage), convertMessage), EmailView.DisplayMode.ONLY_EMAIL)
            }  catch (e: Exception) {
                // Any exception from reading, parsing or opening is shown in an error dialog
                // instead of being rethrown.
                DialogUtils.showError(e)
            }
        }
    }
}
