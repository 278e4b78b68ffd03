package com.prilelia.desktop.foundation

import com.prilelia.desktop.persistency.ObservableEntityList

/** An observable list of entities; unless duplicates are allowed, items already in it are not added again. */
class ObservableContactList<T>(private val allowDuplicates: Boolean) : ObservableEntityList<T>() {

    override fun addAll(elements: Collection<T>): Boolean {
        if (allowDuplicates) {
            return super.addAll(elements)
        }
        return super.addAll(elements.distinct().filterNot { contains(it) })
    }

    /** Tells the listeners that every item may have changed, so that views show them anew. */
    fun refresh() {
        if (isNotEmpty()) {
            fireChange(com.sun.javafx.collections.NonIterableChange.SimpleUpdateChange(0, size, this))
        }
    }
}
