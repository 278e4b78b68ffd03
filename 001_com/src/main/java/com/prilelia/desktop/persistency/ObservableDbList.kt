/*
 * Keeps an observable in-memory list of one entity class, filled from the Database singleton, and
 * routes saves through handlers. The constructor loads rows with reload and only then attaches a
 * ListChangeDispatcher, so the initial fill is not dispatched. New entities (pk 0) go into the
 * list directly. Existing ones go to updateHandler and replace the element with the same pk. The
 * items list is the lock for reload, for replacement in save, and for the fallback lookup in
 * getByPk.
 */
package com.prilelia.desktop.persistency

import com.prilelia.desktop.model.db.PrimaryKeyed
import java.util.ConcurrentModificationException

open class ObservableDbList<T : PrimaryKeyed> : EntityCache<T> {
    final override val items : ObservableEntityList<T> = ObservableEntityList()

    internal val clazz: Class<T>
    internal val orderBy : String?
    internal val addHandler: (T)->Unit
    internal val removeHandler: (T)->Unit
    internal val updateHandler: (T)->Unit

    /**
     * True only while reload or save's replacement is writing to items; save resets it in a
     * finally block.
     */
    internal var loading = false

    constructor(
        clazz: Class<T>,
        orderBy: String? = null,
        addObject: ((T)->Unit) = DbAdder,
        removeObject: ((T)-> Unit) = DbRemover,
        updateObject: ((T)->Unit) = EntityAddCallback) {
            this.clazz = clazz
            this.orderBy = orderBy
            addHandler = addObject
            removeHandler = removeObject
            updateHandler = updateObject
            reload()
            items.addListener(ListChangeDispatcher(this))
    }

    constructor(clazz: Class<T>) : this(clazz, null)

    open fun reload() {
        synchronized(items) {
            loading = true
            if (orderBy != null) {
                // orderBy is appended after the always-true condition, e.g. "ORDER BY name" gives
                // "1=1 ORDER BY name".
                items.setAll(
                    Database.getInstance().selectWhere(clazz, "1=1 " + orderBy, null)
                )
            } else {
                items.setAll(
                    Database.getInstance().selectWhere(clazz, "1=1", null)
                )
            }
            loading = false
        }
    }

    final override fun save(obj: T) {
        if (obj.pk == 0) {
            items.add(obj)
        } else {
            updateHandler(obj)

            synchronized(items) {
                // An object with pk 5 that the list already holds is left alone. An unlisted one
                // replaces the element with pk 5, and is not added at all when no element has that
                // pk.
                if (!items.contains(obj)) {
                    items.find { it.pk == obj.pk }?.let {
                        loading = true
                        try {
                            items.set(items.indexOf(it), obj)
                        } finally {
                            loading = false
                        }
                    }
                }
            }
        }
    }

    final fun put(obj: T) {
        save(obj)
    }

    final override fun remove(obj: T) {
        items.remove(obj)
    }

    final override fun addAll(obj: List<T>) {
        items.addAll(obj.filter { it.pk == 0 })
        obj.forEach {
            if (it.pk == 0) {
                addHandler(it)
            } else {
                updateHandler(it)
            }
        }
    }

    final override fun getByPk(pk: Int): T? {
        return try {
            items.firstOrNull(
                PrimaryKeyEqualsPredicate(pk)
            )
        } catch (e: ConcurrentModificationException) {
            synchronized(items) {
                items.firstOrNull(
                    PrimaryKeyEqualsFilter(pk)
                )
            }
        }
    }
}
