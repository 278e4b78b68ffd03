/*
 * Handles a colour pick for one category: the picked Color becomes an int custom colour, custom
 * colouring is switched on, the category is saved, and then the layout's database view and all
 * actions are refreshed.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.persistency.Database
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.ExchangeCategory
import com.prilelia.desktop.model.db.PrimaryKeyed
import com.prilelia.desktop.view.modularlayout.LayoutContext
import javafx.scene.paint.Color

internal class CategoryColorHandler(private val category: ExchangeCategory, private val layout: LayoutContext) :
    (Any?, Any?, Any?) -> Unit {
    override fun invoke(varargs: Any?, observableValue: Any?, data: Any?) {
        // The third argument must be a Color, or the cast throws ClassCastException before
        // anything is changed.
        val color = data as Color
        category.customColor = DialogUtils.colorToInt(color)
        category.isUseCustomColor = true
        Database.getInstance().save(category as PrimaryKeyed)
        layout.database.refresh()
        layout.actions.refreshAll()
    }
}
