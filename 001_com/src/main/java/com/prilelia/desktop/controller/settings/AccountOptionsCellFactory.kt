/*
 * Supplies a new AccountOptionsListCell for every cell that a JavaFX ListView of AccountOptions
 * requests.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.controller.SetupCalDAVAccountController.AccountOptions

import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.util.Callback

class AccountOptionsCellFactory internal constructor() :
    Callback<ListView<AccountOptions>, ListCell<AccountOptions>> {

    /**
     * The list view argument is not used, so a null value is accepted.
     */
    override fun call(param: ListView<AccountOptions>?): ListCell<AccountOptions> {
        return AccountOptionsListCell()
    }
}
