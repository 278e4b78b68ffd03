/*
 * Callback that receives a selected MailMessage.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailMessage

interface MailMessageSelectionListener {
    fun selected(mailMessage: MailMessage)
}
