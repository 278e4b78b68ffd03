package com.prilelia.desktop.foundation

import javafx.collections.ObservableList

class ObservableMergeRefresh(private val callback: HtmlCallback, private val items: List<ObservableList<*>>):
    () -> Unit {
        override fun invoke() {
            HtmlCallback.prepareRefresh(callback)
            val allItems = items.flatMap { it }.toList()
            HtmlCallback.setMergedItems(callback, allItems)
        }
    }
