/*
 * Renders one Contact per list cell by loading an FXML row layout with the cell as its controller,
 * then filling in the name and the first stored postal address.
 */
package com.prilelia.desktop.view.contacts

import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.network.contacts.ContactManager
import java.io.IOException
import javafx.fxml.FXMLLoader
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.layout.VBox

class ContactListCellUnused : ListCell<Contact>() {
    lateinit var labelName: Label
    lateinit var labelAddress: Label
    lateinit var vBox: VBox
    private var loader: FXMLLoader? = null

    override fun updateItem(item: Contact?, empty: Boolean) {
        super.updateItem(item, empty)

        if (empty || item == null) {
            text = null
            graphic = null
        } else {
            // The loader is created and loaded once, on the first non-empty update, and reused
            // whenever the cell shows another contact.
            if (loader == null) {
                loader = FXMLLoader(javaClass.getResource("/com/prilelia/desktop/controller/singlecontactlistentry.fxml"))
                loader!!.setController(this)
                try {
                    loader!!.load<Any>()
                } catch (ex: IOException) {
                    ex.printStackTrace()
                }
            }

            labelName.text = item.fullName
            // Only the first address's formattedAddress is shown; a contact with no addresses gets
            // a null label.
            val postalAddresses = ContactManager.getInstance()!!.postalAddresses.getBatch(item.pk)
            labelAddress.text = if (postalAddresses.size > 0) {
                postalAddresses.get(0).formattedAddress
            } else {
                null
            }

            text = null
            graphic = vBox
        }
    }
}
