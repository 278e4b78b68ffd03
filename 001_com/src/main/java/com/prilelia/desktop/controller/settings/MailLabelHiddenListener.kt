package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.persistency.Database
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.value.ObservableValue
import javafx.util.Callback

/**
 * The check box state of a label in the hidden labels list: checked hides the label, and the change is saved.
 */
internal class MailLabelHiddenListener(private val label: MailLabel?) : Callback<MailLabel, ObservableValue<Boolean>> {
    override fun call(item: MailLabel?): ObservableValue<Boolean> {
        val mailLabel = label ?: item
        val property = SimpleBooleanProperty(mailLabel?.isHidden ?: false)
        property.addListener { _, _, hidden ->
            if (mailLabel != null) {
                mailLabel.isHidden = hidden
                Database.getInstance().save(mailLabel)
            }
        }
        return property
    }
}
