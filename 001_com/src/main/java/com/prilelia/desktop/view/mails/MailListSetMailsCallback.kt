/*
 * Passes a filtered mail list, which may be null, straight to the list view for display.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailMessage
import javafx.collections.ObservableList

class MailListSetMailsCallback(private val view: MailListView) : (ObservableList<MailMessage>?) -> Unit {

    override fun invoke(mailsFiltered: ObservableList<MailMessage>?) {
        view.setListViewMails(mailsFiltered)
    }

}
