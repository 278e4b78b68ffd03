/*
 * Fetches the panel's attachments and installs them on the FX thread. With filterInline it keeps
 * only the attachments that the HTML body references by cid, and with copyAttachments it rebuilds
 * each one. Unless loading was cancelled, it then sets the list items, snapshots them into
 * panel.attachments and keeps allSelected in step with later list changes.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.mails.MailAttachment
import com.prilelia.desktop.network.mail.MailAttachments
import com.sun.javafx.collections.ObservableListWrapper
import javafx.collections.ListChangeListener
import javafx.scene.control.Label

class AttachmentLoader(private val panel: MailAttachmentsPanel, private val noentriesLabel: Label) : ()->Unit {
    override fun invoke() {
        var mailAttachments: MutableList<MailAttachment> = MailAttachments.getAttachments(panel.mailMessage).toMutableList()
        if (panel.filterInline) {
            val inlineFilter: (MailAttachment) -> Boolean = InlineAttachmentFilter(panel)
            mailAttachments.removeIf(inlineFilter)
        }

        // Each copy is a new MailAttachment built from the original's five fields, held in a new
        // list wrapper.
        if (panel.copyAttachments) mailAttachments = ObservableListWrapper(
            mailAttachments
                    .map {
                        MailAttachment(it.mimeType, it.isBodyPart, it.cid, it.data, it.filename)
                    }.toMutableList())

        DialogUtils.runOnFxThread {
            // Skipped if the panel set loadCancelled before this deferred block ran.
            if (!panel.loadCancelled) {
                panel.listViewAttachments.items = ObservableListWrapper(mailAttachments)
                panel.attachments = ArrayList(panel.listViewAttachments.items)
                panel.listViewAttachments.items.addListener(ListChangeListener<MailAttachment> {
                    // Only an exact match of the non-empty snapshot counts; for example, removing
                    // one of 3 loaded items sets false, and adding a file back to a full list also
                    // sets false.
                    panel.allSelected.set(panel.listViewAttachments.items.size == panel.attachments.size && panel.attachments.size > 0 && panel.listViewAttachments.items.containsAll(panel.attachments))
                })
                panel.allSelected.set(panel.attachments.size>0)
                panel.updatePanelVisibility()
                noentriesLabel.text = panel.programSettings.resourceBundle.getString("noattachments")
            }
        }
    }
}
