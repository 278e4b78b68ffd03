/*
 * Applies one JavaFX list change to an ObservableContactList: added items that are not yet in the
 * list are appended, and removed items are taken out.
 */
package com.prilelia.desktop.foundation

import javafx.collections.ListChangeListener

internal class ListChangeHandler(private val change: ListChangeListener.Change<*>,
                      private val list: ObservableContactList<Any?>) : () -> Unit {
    override operator fun invoke() {
        if (change.wasAdded()) {
            list.addAll(change.addedSubList.filterNot { list.contains(it) })
        }

        if (change.wasRemoved()) {
            // removeAll drops every occurrence of each removed item.
            list.removeAll(change.removed)
        }
    }
}
