/*
 * Lists the accounts relevant to contacts. initialize shows the AccountManager's accounts filtered
 * by isContactAccount and draws each row with a ContactAccountListCell built from this
 * controller's program settings. Settings must be given through setProgramSettings before the list
 * creates its cells, because each new cell reads them.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.controller.ProgramSettingsAware
import com.prilelia.desktop.model.ProgramSettingsHolder
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.AccountManager
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.net.URL
import java.util.ResourceBundle
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.ListCell
import javafx.scene.control.ListView

class SettingsContactsController : ProgramSettingsAware, Initializable {

    private val settingsModel = ProgramSettingsHolder()
    fun getProgramSettings(): LayoutContext {
        return settingsModel.getProgramSettings()
    }

    override fun setProgramSettings(programSettings: LayoutContext) {
        settingsModel.setProgramSettings(programSettings)
    }

    @FXML
    lateinit var listViewAccounts: ListView<Account>

    /**
     * Both parameters are non-null here, so the loader must supply a location and a bundle.
     */
    override fun initialize(location: URL, resources: ResourceBundle) {
        listViewAccounts.items = AccountManager.getInstance(resources).accounts.filtered(::isContactAccount)
        listViewAccounts.refresh()
        listViewAccounts.setCellFactory { createContactCell(this, it) }
    }

    private fun createContactCell(controller: SettingsContactsController, view: ListView<Account>): ListCell<Account> {
        return ContactAccountListCell(controller.getProgramSettings())
    }


    /*
        Show an account if it has the contacts scope or it is a Google Calendar account
     */
    private fun isContactAccount(account: Account): Boolean {
        // A CardDAV or Exchange EWS calendar account is listed even without the contacts scope, as
        // is a Google Calendar one.
        return (account._isHasContactsScope() || account.accountType==Account.AccountType.GOOGLE_CALENDAR || account.accountType==Account.AccountType.CARDDAV_CALENDAR || account.accountType==Account.AccountType.EXCHANGE_EWS_CALENDAR)
    }
}
