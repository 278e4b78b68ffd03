/*
 * Shows each account option in a list by its display name, and shows blank text for empty cells.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.controller.SetupCalDAVAccountController.AccountOptions
import javafx.scene.control.ListCell

class AccountOptionsListCell internal constructor() : ListCell<AccountOptions>() {
    override fun updateItem(item: AccountOptions?, empty: Boolean) {
        super.updateItem(item, empty)
        // JavaFX reuses cells, so an empty cell must clear its text or it keeps the label of an
        // earlier item. A null item in a non-empty cell gives null text.
        text = if (empty) "" else item?.displayName
    }
}
