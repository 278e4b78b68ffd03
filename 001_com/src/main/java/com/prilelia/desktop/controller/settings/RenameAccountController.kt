/*
 * Lets the user rename an account. Assigning account fills the text field with its name, and
 * onClose writes the edited text back as the name, passes the account to AccountManager.addAccount
 * and then hides the window.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.AccountManager
import java.net.URL
import java.util.ResourceBundle
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Label
import javafx.scene.control.TextField

/*
    Simple alert to rename an account
 */
class RenameAccountController : Initializable {

    @FXML
    lateinit var textFieldAccountName : TextField
    @FXML
    lateinit var labelEmail : Label

    lateinit var resourceBundle : ResourceBundle

    /**
     * Set this only after initialize has run, because the setter reads resourceBundle and the
     * injected controls. With a null value the text field shows no name.
     */
    var account : Account? = null
        get() = field
        set(value) {
            field = value

            labelEmail.text = resourceBundle.getString("renameAccount")
            textFieldAccountName.text = value?.name
        }

    override fun initialize(location: URL?, resources: ResourceBundle?) {
        resourceBundle = resources!!
    }

    fun onClose() {
        val currentAccount = account

        if (currentAccount != null) {
            currentAccount.name = textFieldAccountName.text
            AccountManager.getInstance(resourceBundle).addAccount(currentAccount)
        }

        textFieldAccountName.scene.window.hide()
    }


}
