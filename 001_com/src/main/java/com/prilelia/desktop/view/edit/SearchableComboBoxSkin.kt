/*
 * Replaces a combo box's popup with an auto-search list over the box's items, formatted by the
 * given formatter. The list is prepared each time the popup content is requested. Choosing an
 * entry sets the combo box value, moves focus to the parent and hides the popup.
 */
package com.prilelia.desktop.view.edit

import com.prilelia.desktop.view.AutoSearchListView
import com.prilelia.desktop.view.ItemFormatter
import com.prilelia.desktop.view.SelectionListener
import javafx.scene.control.skin.ComboBoxListViewSkin
import javafx.scene.Node
import javafx.scene.control.ComboBox

/**
 * A skin for a combo box, loading elements from a list.
 */
class SearchableComboBoxSkin<T>(private val comboBox: ComboBox<T>, stringConverter: ItemFormatter<T>)
    : ComboBoxListViewSkin<T>(comboBox) {
    private val searchList: AutoSearchListView<T> =
        AutoSearchListView(comboBox.items, stringConverter,
            SelectionListener<T>(this::onItemSelected), stringConverter, null)

    init {
        // This JavaFX style class lets stylesheets target the list as a popup.
        searchList.styleClass.add("popup-window")
    }

    override fun getPopupContent(): Node {
        searchList.onViewWillShow()
        return searchList
    }

    /**
     * Called on selecting an item.
     */
    private fun onItemSelected(value: Any?, view: AutoSearchListView<*>) {
        // The cast is unchecked, so the value must be an element of comboBox.items.
        this.comboBox.value = value as T
        this.comboBox.parent.requestFocus()
        // hide the combo box.
        this.hide()
    }


}
