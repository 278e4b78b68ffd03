/*
 * Adapts an ObservableDbList of contact subobjects to both cache interfaces. Reads, saves, puts
 * and bulk adds go straight to the wrapped list, and the subobject add and remove calls map onto
 * save and remove.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.model.db.ContactSubobject
import com.prilelia.desktop.persistency.EntityCache
import com.prilelia.desktop.persistency.ObservableDbList
import com.prilelia.desktop.persistency.ObservableEntityList

class ContactSubobjectCache<T : ContactSubobject>(contactDatabaseObjectsCache: ObservableDbList<T>) : DatabaseObjectsCache<T>, EntityCache<T> {

    @JvmField
    val cache: ObservableDbList<T> = contactDatabaseObjectsCache

    override val items: ObservableEntityList<T> get() = cache.items

    override fun save(obj: T) = cache.save(obj)

    fun put(obj: T) = cache.put(obj)

    override fun addSubobject(obj: T) = save(obj)

    override fun removeSubobject(obj: T) = remove(obj)

    override fun addAll(obj: List<T>) = cache.addAll(obj)

    /**
     * Removes the object from the items list while holding that list's monitor, the same lock
     * getBatch takes.
     */
    override fun remove(obj: T) {
        synchronized(items) {
            items.remove(obj)
        }
    }

    override fun getByPk(pk: Int): T? = cache.getByPk(pk)

    /**
     * Scans every item under that lock and copies those whose fkContact matches into a new list; a
     * contact with no subobjects gives an empty list.
     */
    override fun getBatch(fkContact: Int): List<T> {
        val list: MutableList<T> = mutableListOf()
        synchronized(items) {
            for (c in items) {
                if (c.fkContact == fkContact) {
                    list += c as T
                }
            }
        }
        return list
    }
}
