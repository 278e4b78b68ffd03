package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.ExchangeCategory
import com.prilelia.desktop.model.getExchangeCategoryColor
import com.prilelia.desktop.view.modularlayout.LayoutContext
import javafx.beans.value.ChangeListener
import javafx.scene.control.ColorPicker
import javafx.scene.control.ListCell

/**
 * A category with a color picker; a picked color becomes the category's custom color.
 */
class CategoryColorPickerListCell(private val programSettings: LayoutContext) : ListCell<ExchangeCategory>() {

    override fun updateItem(item: ExchangeCategory?, empty: Boolean) {
        super.updateItem(item, empty)
        // The graphic is cleared too, so a reused cell shows no earlier category's picker.
        if (empty || item == null) {
            text = ""
            graphic = null
            return
        }
        text = item.name
        // A new picker for each update, starting at the category's current colour.
        val picker = ColorPicker(DialogUtils.toColor(getExchangeCategoryColor(item)))
        val handler = CategoryColorHandler(item, programSettings)
        // The handler listens to this picker only; the previous picker is dropped with the old
        // graphic.
        picker.valueProperty().addListener(ChangeListener { observable, oldValue, newValue -> handler(observable, oldValue, newValue) })
        graphic = picker
    }
}
