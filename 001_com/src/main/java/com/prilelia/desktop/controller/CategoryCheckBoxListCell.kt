/*
 * Shows each exchange category as a check box list cell whose check state reflects whether the
 * category's name is in a stored category string, read and written through the getter and setter
 * given to the constructor. Every non-empty update installs a callback that builds a fresh boolean
 * property per item, with a CategoryToggleHandler attached.
 */
package com.prilelia.desktop.controller

import com.prilelia.common.formatting.MimeTypes
import com.prilelia.desktop.model.db.ExchangeCategory
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.value.ObservableValue
import javafx.scene.control.cell.CheckBoxListCell
import javafx.util.Callback

class CategoryCheckBoxListCell(private val exchangeCategoriesGetter: () -> String, private val exchangeCategoriesSetter: (String) -> Unit,
                                       private val dataChangedCallback: Runnable
)
    : CheckBoxListCell<ExchangeCategory>() {

    override fun updateItem(item: ExchangeCategory?, empty: Boolean) {
        if (!empty) {
            val getter = exchangeCategoriesGetter
            val setter = exchangeCategoriesSetter
            val callback = dataChangedCallback
            // Set before super.updateItem, because CheckBoxListCell binds its check box to the
            // property this callback returns during that call; an empty cell keeps whatever
            // callback it had before.
            selectedStateCallback = Callback { category -> createCategoryProperty(getter, setter, callback, category) }
        }
        super.updateItem(item, empty)

        // Replaces the text that super.updateItem set, so the cell shows the category name; a
        // non-empty cell with a null item gets null text.
        text = if (empty) "" else item?.name
    }

    companion object {
        // Checked while the stored category list contains the category; toggling updates the list.
        private fun createCategoryProperty(getExchangeCategories: () -> String, setExchangeCategories: (String) -> Unit,
                                   dataChangedListener: Runnable, category: ExchangeCategory): ObservableValue<Boolean> {
            // The initial state is read once here; later edits to the stored string do not reach
            // this property until the cell is updated again.
            val checked = SimpleBooleanProperty(MimeTypes.splitAndDecode(getExchangeCategories.invoke()).contains(category.name))

            checked.addListener(CategoryToggleHandler(getExchangeCategories, category, setExchangeCategories, dataChangedListener))

            return checked
        }
    }
}
