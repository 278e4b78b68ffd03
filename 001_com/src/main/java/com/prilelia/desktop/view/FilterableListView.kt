/*
 * Links a search field to a list view that is filtered by camel-case matching of the typed text.
 * Each text change swaps in a new predicate. Enter in the field picks the only remaining match,
 * and Down moves focus to the first list item. A click on the list, or Enter in it, picks the
 * selected item. Each pick reaches the selection listener along with this view.
 */
package com.prilelia.desktop.view

import com.sun.javafx.collections.ObservableListWrapper

import javafx.collections.ObservableList
import javafx.collections.transformation.FilteredList
import javafx.scene.control.ListView
import javafx.scene.control.TextField
import javafx.scene.input.KeyCode

class FilterableListView<T>(list: ObservableList<T>,
						 stringConverter: ItemTextProvider<T>,
						 private val selectionListener: SelectionListener2<T>,
						 private val textField: TextField,
						 internal val listView: ListView<T>) {
	internal var filteredList: FilteredList<T>

	private fun selectItem(item: T) {
		// Report the selection to the listener
		selectionListener.onSelect(item, this)
	}

	init {
		filteredList = FilteredList(ObservableListWrapper(list))
		// Listener on the text field
		textField.textProperty().addListener { _, _, text -> filteredList.predicate = CamelCaseFilterPredicate(text, stringConverter) }
		textField.setOnKeyPressed { arg0 ->
			if (arg0.code === KeyCode.ENTER && filteredList.size == 1) {
				// First item
				selectItem(filteredList[0])
				// Consume the Enter event
				arg0.consume()
			}
			if (arg0.code === KeyCode.DOWN) {
				// Jump to first item of the list
				listView.requestFocus()
				listView.selectionModel.select(0)
				arg0.consume()
			}
		}
		listView.items = filteredList
		listView.setOnMouseClicked {
			if (listView.selectionModel.selectedItem != null) {
				selectItem(listView.selectionModel.selectedItem)
			}
		}
		listView.setOnKeyPressed { arg0 ->
			if (arg0.code === KeyCode.ENTER && listView.selectionModel.selectedItem != null) {
				selectItem(listView.selectionModel.selectedItem)
				// Same as above - consume the Enter event
				arg0.consume()
			}
		}
		textField.requestFocus()
	}

	fun updateItems(items: ObservableList<T>) {
		// The new list starts with no predicate and shows every item. Because the text listener
		// reads this field, the next text change filters the new list.
		filteredList = FilteredList(ObservableListWrapper(items))
		listView.items = filteredList
	}
}
