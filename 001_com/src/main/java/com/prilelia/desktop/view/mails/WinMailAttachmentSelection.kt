/*
 * Connects AttachmentSelection to the controller's attachment ListView. Selection reads its
 * selection model, and removal edits its items.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailAttachment

class WinMailAttachmentSelection(private val controller: WinMailDataViewerController):AttachmentSelection {
    override fun getSelectedAttachments(): List<MailAttachment> {
        // Returns the selection model's own list rather than a copy, so it changes as the
        // selection changes.
        return controller.listViewAttachments.selectionModel.selectedItems
    }

    override fun getSelectedAttachment(): MailAttachment? {
        return controller.listViewAttachments.selectionModel.selectedItem
    }

    override fun removeAttachments(items: List<MailAttachment>) {
        // removeAll drops every matching item, and items not in the list are ignored.
        controller.listViewAttachments.items.removeAll(items)
    }

}
