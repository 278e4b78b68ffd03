/*
 * Refresh action that calls prepareRefresh on a MergedObservableList, then sets its items to the
 * current contents of every source list, concatenated in order.
 */
package com.prilelia.desktop.foundation

import javafx.collections.ObservableList

class ObservableMergeRefresh(private val callback: MergedObservableList<*>, private val items: List<ObservableList<*>>):
    () -> Unit {
        override fun invoke() {
            MergedObservableList.prepareRefresh(callback)
            val allItems = items.flatMap { it }.toList()
            MergedObservableList.setMergedItems(callback, allItems)
        }
    }
