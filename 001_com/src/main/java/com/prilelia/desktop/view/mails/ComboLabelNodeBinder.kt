/*
 * Supplies the searchable label combo skin with the text for each label and marks cells that show
 * the unified inbox with the "unified-inbox" style class. The text comes from the combo's own
 * converter.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.view.CellItemFormatter
import javafx.scene.Node
import javafx.scene.control.ComboBox

class ComboLabelNodeBinder internal constructor(private val comboLabel: ComboBox<MailLabel>) :
    CellItemFormatter<MailLabel> {
    override fun toString(`object`: MailLabel?): String {
        return comboLabel.converter.toString(`object`)
    }

    override fun updateCell(cell: Node, item: MailLabel?) {
        // A null item removes the class, so an emptied cell does not keep inbox styling.
        if (item == null) {
            DialogUtils.removeStyleClass("unified-inbox", cell)
        } else {
            // The comparison is by identity, so only the unified inbox object held by mail storage
            // counts, not an equal copy.
            DialogUtils.toggleStyleClass(
                item === MailManager.getMailStorage()
                    .unifiedInbox, "unified-inbox", cell
            )
        }
    }
}
