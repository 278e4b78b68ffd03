/*
 * Brings an observable list into line with a new list in place. ListSyncer compares the two lists
 * and fills toAdd and toDelete through SyncDiffer.
 */
package com.prilelia.desktop.foundation

import com.prilelia.common.TasksListSource
import com.prilelia.common.formatting.ListSyncer
import javafx.collections.ObservableList

open class ObservableListUtils {
    var source: TasksListSource? = null

    companion object {
        @JvmStatic
        fun <T> setAllContents(target: ObservableList<T>, list: List<T>) {
            val toAdd = arrayListOf<T>()
            val toDelete = arrayListOf<T>()
            ListSyncer.syncLists(list, target, SyncDiffer(toAdd, toDelete))
            // The target gets one removeAll and then one addAll, which appends at the end, so the
            // target's order can differ from the order of list.
            target.removeAll(toDelete)
            target.addAll(toAdd)
        }
    }
}
