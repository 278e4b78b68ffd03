/*
 * Renders each keyword row as the keyword's name, and empty rows as an empty string.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.model.db.Keyword
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.util.Callback

/**
 * Shows each keyword of the keyword list by its name.
 */
internal class KeywordCellFactory : Callback<ListView<Keyword>, ListCell<Keyword>> {
    override fun call(listView: ListView<Keyword>?): ListCell<Keyword> = object : ListCell<Keyword>() {
        override fun updateItem(item: Keyword?, empty: Boolean) {
            super.updateItem(item, empty)
            // Cells are reused, so setting "" for empty rows removes a name left over from an
            // earlier item.
            text = if (empty || item == null) "" else item.name
        }
    }
}
