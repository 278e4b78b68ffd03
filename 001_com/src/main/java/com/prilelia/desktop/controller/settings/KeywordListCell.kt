/*
 * Shows each keyword by its name and leaves empty rows blank. super.updateItem runs first, so the
 * base cell state is set before the text.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.model.db.Keyword
import javafx.scene.control.ListCell

class KeywordListCell internal constructor(): ListCell<Keyword>() {
    override fun updateItem(keyword: Keyword?, empty: Boolean) {
        super.updateItem(keyword, empty)
        if (empty) {
            text = ""
            return
        }
        text = keyword!!.name
    }
}
