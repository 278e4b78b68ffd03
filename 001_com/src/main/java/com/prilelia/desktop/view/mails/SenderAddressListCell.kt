/*
 * Shows a sender address in a list. Addresses with an alias get a row of two labels: name and
 * email on the left, and the owning account's name on the right. Other addresses get plain
 * name-and-email text.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailSenderAddress
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.persistency.PropertyUtils
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.paint.Color
import javafx.scene.text.Font

class SenderAddressListCell : ListCell<MailSenderAddress?>() {

    override fun updateItem(item: MailSenderAddress?, empty: Boolean) {
        super.updateItem(item, empty)

        if (empty) {
            text = ""
            graphic = null
        } else {
            text = ""
            graphic = null

            if (item != null && item.mailAlias != null) {
                // The account is looked up by the address's account key; if none is found, the
                // account label is blank.
                val account = MailManager.mailStorage.accountStore.getByPk(item.fkMailAccount)

                val makeUnderlinedMailaddressAddress: String = item!!.nameAndEmail

                val accountName = Label(account?.name)
                accountName.setAlignment(Pos.CENTER_RIGHT)
                // Unbounded max width, together with Hgrow ALWAYS, lets this label take all spare
                // row width, so right alignment places the name at the right edge, padded 8 from
                // it.
                accountName.setMaxWidth(Double.MAX_VALUE)
                accountName.setTextFill(Color.GRAY)
                accountName.setFont(Font.font(8.0))
                accountName.setPadding(Insets(0.0, 8.0, 0.0, 0.0))
                accountName.visibleProperty().bind(PropertyUtils.booleanPreference("emailcomposershowaccountforalias", false, false))

                val addressName = Label(makeUnderlinedMailaddressAddress)
                addressName.setTextFill(Color.BLACK)

                val box = HBox(addressName, accountName)
                box.setAlignment(Pos.CENTER)

                graphic = box
                HBox.setHgrow(accountName, Priority.ALWAYS)
            } else {
                text = item?.nameAndEmail
            }
        }
    }
}
