/*
 * Compact mail list row that fills the inherited sender, subject and date controls from
 * mailMessage and picks fonts by read state. Read mails use the default font for sender and date
 * and the alternative font for the subject. Unread mails use the app default font and the light
 * font.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.controller.AppUtils
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.persistency.CalendarEventStore
import com.prilelia.desktop.persistency.PropertyUtils
import java.util.ResourceBundle
import javafx.scene.text.Font

class MailListViewItemCompact : MailListViewItem() {

    override fun updateSender(resourceBundle: ResourceBundle) {
        val labelSender = labelSender
        // A mail sent from one of the own addresses shows its recipients after the localized "to"
        // word instead of the sender.
        if (MailManager.getMailStorage().isOwnAddress(mailMessage?.mailFrom)) {
            labelSender.text = resourceBundle.getString("to") + ' ' + AppUtils.formatEmailAddressesPlain(mailMessage?.mailTo)
        } else
            labelSender.text = AppUtils.formatEmailAddressesPlain(mailMessage?.mailFrom)

        labelSender.font = Font(if (mailMessage?.seen == true) Font.getDefault().name else AppUtils.fontNameDefault, labelSender.font.size)
    }

    override fun updateSubject() {
        // Only the size of the configured subject font is used; the font name comes from the read
        // state.
        val subjectFont = PropertyUtils.getFontSpecProperty("emailsubfont", "16:0:Normal:Roboto")
        val fontName: String = (if (mailMessage?.seen == true) AppUtils.fontNameAlt else AppUtils.fontNameLight)
        val newFont = Font(fontName, subjectFont.size)

        stackPaneSubject.children.setAll(DialogUtils.createTextRegion(mailMessage?.subject ?: "", newFont, null, false, false))
        DialogUtils.applyStyle(stackPaneSubject)
    }

    override fun updateDateTime() {
        val labelDate = labelDateTime
        // The internal date takes priority over the header date. Today's mails show only a time in
        // the database time zone; older ones show a short date.
        val date = mailMessage?.internalDate ?: mailMessage?.mailDateAsDate
        if (date != null) {
            layoutSettings?.run {
                labelDate.text = if (database.isToday(date))
                    database?.let { CalendarEventStore.createTimeFormat(it.timeZone) }?.format(date)
                else
                    database?.shortDateFormat?.format(date)
            }
        } else labelDate.text = ""

        labelDate.font = Font(if (mailMessage?.seen == true) Font.getDefault().name else AppUtils.fontNameDefault, labelDate.font.size)
    }
}
