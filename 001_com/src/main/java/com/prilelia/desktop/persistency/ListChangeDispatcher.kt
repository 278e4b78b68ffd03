package com.prilelia.desktop.persistency

import com.prilelia.desktop.model.db.PrimaryKeyed
import javafx.collections.ListChangeListener

class ListChangeDispatcher(private val owner: ObservableDbList<PrimaryKeyed>): ListChangeListener<PrimaryKeyed>
{
    override fun onChanged(c: ListChangeListener.Change<out PrimaryKeyed>) {
        if (owner.loading) {
            return
        }
        while (c.next()) {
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
                    c.list.subList(c.from, c.to).forEach {
                        owner.updateHandler(it)
                    }
                }
            }
        }
    }
}
