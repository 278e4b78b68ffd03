/*
 * List cell that shows a mail label's name next to a check box whose state callback is a
 * MailLabelHiddenListener for that label.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.model.db.mails.MailLabel
import javafx.scene.control.cell.CheckBoxListCell

class HiddenLabelListCell internal constructor(): CheckBoxListCell<MailLabel>() {
    override fun updateItem(item: MailLabel?, empty: Boolean) {
        if (empty) {
            text = ""
        } else {
            text = item?.name
            selectedStateCallback = MailLabelHiddenListener(item)
        }
        super.updateItem(item, empty)
    }

}
