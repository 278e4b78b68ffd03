/*
 * Forwards a message picked in the chooser's list to the controller's selection listener, if one
 * is set, then hides the window holding that list.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.view.FilterableListView
import com.prilelia.desktop.view.SelectionListener2

class MailItemSelectionAdapter(private val controller: MailChooserController) : SelectionListener2<MailMessage> {
    override fun onSelect(obj: MailMessage, autoSearchListView: FilterableListView<MailMessage>) {
        controller.selectionListener?.selected(obj)
        controller.listViewMails.scene.window.hide()
    }
}
