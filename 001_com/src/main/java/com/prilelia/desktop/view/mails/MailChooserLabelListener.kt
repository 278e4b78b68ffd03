/*
 * Refreshes the controller's search results on every change of the observed label, ignoring the
 * old and new values.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailLabel
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue

class MailChooserLabelListener(private val controller: MailChooserController) :
    ChangeListener<MailLabel> {
    override fun changed(
        observable: ObservableValue<out MailLabel>?,
        oldValue: MailLabel?,
        newValue: MailLabel?
    ) {
        this.controller.refreshSearchResults()
    }
}
