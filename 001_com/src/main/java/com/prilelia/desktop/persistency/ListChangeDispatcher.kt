/*
 * Forwards JavaFX list changes on an ObservableDbList to its owner's handlers, one call per added,
 * removed or updated element. Nothing is forwarded while the owner reports loading.
 */
package com.prilelia.desktop.persistency

import com.prilelia.desktop.model.db.PrimaryKeyed
import javafx.collections.ListChangeListener

class ListChangeDispatcher<T : PrimaryKeyed>(private val owner: ObservableDbList<T>): ListChangeListener<T>
{
    override fun onChanged(c: ListChangeListener.Change<out T>) {
        if (owner.loading) {
            return
        }
        while (c.next()) {
            // when takes only the first matching branch, so a replacement (both added and removed)
            // reaches only addHandler.
            when {
                c.wasAdded() -> {
                    c.addedSubList?.forEach {
                        owner.addHandler(it)
                    }
                }
                c.wasRemoved() -> {
                    c.removed?.forEach {
                        owner.removeHandler(it)
                    }
                }
                c.wasUpdated() -> {
                    // from and to give the half-open range of updated indices.
                    c.list.subList(c.from, c.to).forEach {
                        owner.updateHandler(it)
                    }
                }
            }
        }
    }
}
