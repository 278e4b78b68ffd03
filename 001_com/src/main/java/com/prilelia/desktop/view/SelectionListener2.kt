/*
 * Receives the item picked in a filterable list view, along with that view.
 */
package com.prilelia.desktop.view

interface SelectionListener2<T> {
	fun onSelect(item: T, view: FilterableListView<T>)
}
