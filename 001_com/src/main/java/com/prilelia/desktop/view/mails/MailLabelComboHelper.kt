/*
 * Sets up a label combo box: it fills the items and installs per-row cells, a text converter and a
 * searchable skin. The skin reads label text through that converter.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.foundation.MergedObservableList
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.network.mail.MailRepository
import com.prilelia.desktop.view.edit.SearchableComboBoxSkin
import com.sun.javafx.collections.ObservableListWrapper
import javafx.collections.ObservableList
import javafx.scene.control.ComboBox
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.util.Callback

object MailLabelComboHelper {
    fun setupComboLabel(comboLabel: ComboBox<MailLabel>) {
        // With several accounts, the unified inbox is appended after all account labels as one
        // extra entry in a merged list. With one account, the combo shows the storage labels list
        // directly.
        if (MailRepository.hasMultipleAccounts()) {
            val cmbGroupItems = MergedObservableList<MailLabel>(true)
            cmbGroupItems.addList(MailManager.getMailStorage().labels.items as ObservableList<MailLabel>)
            cmbGroupItems.addList(ObservableListWrapper(listOf(MailManager.getMailStorage().unifiedInbox as MailLabel)))
            comboLabel.items = cmbGroupItems
        } else {
            comboLabel.items = MailManager.getMailStorage().labels.items as ObservableList<MailLabel>
        }

        // Each call makes a new MailLabelListCell, and the ListView argument is not used.
        comboLabel.cellFactory = Callback<ListView<MailLabel>, ListCell<MailLabel>> { param ->
            createLabelCell(param)
        }

        comboLabel.converter = MailLabelStringConverter()

        comboLabel.skin = SearchableComboBoxSkin(comboLabel, ComboLabelNodeBinder(comboLabel))
    }

    private fun createLabelCell(param: ListView<MailLabel>): ListCell<MailLabel> {
        return MailLabelListCell()
    }
}
