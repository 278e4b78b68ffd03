/*
 * Supplies the cells for the attachment list: each call makes a new MailAttachmentListCell that
 * gets the controller's resource bundle, read at call time.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailAttachment
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.util.Callback

/**
 * The ListView argument to call is ignored, so one factory can serve any list that shows
 * MailAttachment items.
 */
class AttachmentCellFactory(private val controller: WinMailDataViewerController): Callback<ListView<MailAttachment>?, ListCell<MailAttachment>> {
    override fun call(param: ListView<MailAttachment>?): ListCell<MailAttachment> {
        val resourceBundle = controller.programSettings.resourceBundle
        return MailAttachmentListCell(resourceBundle)
    }
}
