package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailMessage

/**
 * Interface for class that are able to remove MailListViewItem s from their according lists
 */
interface MailListItemRemover {

    /**
     * Remove item related to/containing the given mailMessage
     */
    fun removeListItem(mailMessage: MailMessage)
}
