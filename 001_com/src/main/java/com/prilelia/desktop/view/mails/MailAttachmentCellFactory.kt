/*
 * Gives the attachments ListView a new MailAttachmentListCell on each cell request, each one built
 * with the owning panel's resource bundle.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailAttachment
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.util.Callback

class MailAttachmentCellFactory(private val owner: MailAttachmentsPanel) : Callback<ListView<MailAttachment>, ListCell<MailAttachment>> {
    override fun call(param: ListView<MailAttachment>?): ListCell<MailAttachment> {
        return MailAttachmentListCell(owner.programSettings.resourceBundle)
    }
}
