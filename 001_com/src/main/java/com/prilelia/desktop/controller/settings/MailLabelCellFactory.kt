package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.model.db.mails.MailLabel
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.util.Callback

/**
 * Cells of the hidden labels list: a check box per mail label.
 */
internal class MailLabelCellFactory : Callback<ListView<MailLabel>, ListCell<MailLabel>> {
    /**
     * A new cell per call. The list view reuses the cells it gets.
     */
    override fun call(listView: ListView<MailLabel>?): ListCell<MailLabel> = HiddenLabelListCell()
}
