/*
 * Shows a mail label's name followed by its account's name in parentheses, looked up by account
 * key; a missing account prints "null" there.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.network.mail.MailManager
import javafx.scene.control.ListCell

class MailLabelListCell : ListCell<MailLabel>() {

	override fun updateItem(item: MailLabel?, empty: Boolean) {
		super.updateItem(item, empty)
		if (empty) {
			text = ""
		} else {
			text = item!!.name + " (" + MailManager.getMailStorage().accountStore.getByPk(item.fkMailAccount)?.name + ")"
		}
	}

}
