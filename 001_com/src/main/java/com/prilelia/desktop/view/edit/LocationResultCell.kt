/*
 * Shows each NamedType in a list as two stacked texts, the name styled as a list item title above
 * the type styled as a subtitle, and leaves empty cells blank.
 */
package com.prilelia.desktop.view.edit

import javafx.scene.control.ListCell
import javafx.scene.layout.VBox
import javafx.scene.text.Text

class LocationResultCell internal constructor() : ListCell<NamedType>() {

    override fun updateItem(h: NamedType?, empty: Boolean) {
        super.updateItem(h, empty)
        if (empty) {
            this.text = null
            this.graphic = null
        } else {
            this.text = null
            this.graphic = h!!.let { VBox(Text(it.name).apply { this.styleClass.add("listitemtitle") }, Text(it.type).apply { this.styleClass.add("subtitle") }) }
        }
    }

}
