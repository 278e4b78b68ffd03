/*
 * Lists the given mails top to bottom in input order, one item each, built by the mail list item
 * factory. Each item is filled with the mail's labels from mail storage, its account key and a new
 * empty MailThread.
 */
package com.prilelia.desktop.view

import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.model.db.mails.MailThread
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.view.mails.MailListViewItemFactory
import com.prilelia.desktop.view.modularlayout.LayoutContext
import javafx.scene.layout.VBox

class MailListDialogPane(selectedEmails: List<MailMessage>, programSettings: LayoutContext) : VBox() {
    init {
        // A height of -1 lets the pane compute its preferred height from its children.
        setPrefSize(500.0, -1.0)

        for (mail in selectedEmails) {
            val (item, group) = MailListViewItemFactory.createItem(programSettings, false)
            val mailStorage = MailManager.getMailStorage()
            item.setData(mail, mailStorage.labelMessages.getMessageLabels(mail), programSettings, MailThread(), mail.fkMailAccount)
            children.add(group)
        }
    }
}
