package com.prilelia.desktop.persistency

import com.prilelia.desktop.foundation.SynchronizedObservableList
import com.sun.javafx.collections.NonIterableChange

open class ObservableEntityList<T>(): SynchronizedObservableList<T>(ArrayList()) {

    /** Tells the listeners that the given item was changed in place. */
    fun notifyUpdated(item: T) {
        // Fires an in-place update at the item's index. indexOf returns -1 when the item is
        // absent.
        fireChange(NonIterableChange.SimpleUpdateChange(indexOf(item), this));
    }

    override fun removeAt(index: Int): T {
        return super.removeAt(index)
    }
}
