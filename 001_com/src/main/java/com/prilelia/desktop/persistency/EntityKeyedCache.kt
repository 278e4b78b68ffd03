/*
 * Keeps all entities of one class in memory, grouped by a key from keySelector, and passes each
 * change to the database through the given callbacks. The map is filled once on construction.
 * After that, put, insert and delete call their callback and edit the map while holding the lock
 * on keyMap, and filter copies matches under the same lock.
 */
package com.prilelia.desktop.persistency

import com.prilelia.common.exchange.MultiValueMap
import com.prilelia.desktop.model.db.PrimaryKeyed

class EntityKeyedCache<T: PrimaryKeyed, KEY>(private val clazz: Class<T>,
                                             val addObject: (T) -> Unit = EntityInsertCallback,
                                             val removeObject: (T) -> Unit = EntityDeleteCallback,
                                             private val updateObject: (T) -> Unit = EntityUpdateCallback,
                                             val keySelector: (T) -> KEY)
{
    /**
     * Filled from every row matched by the always-true condition 1=1, and each entity is filed
     * under keySelector(entity).
     */
    val keyMap = MultiValueMap<KEY, T>().also {
        val all = Database.getInstance().selectWhere(clazz, "1=1", null)
        all.forEach { store ->
            it.add(keySelector(store), store);
        }
    }
    fun put(obj: T) {
        // A pk of 0 marks an entity not yet stored, so it goes to addObject first and then into
        // the map.
        if (obj.pk == 0) {
            addObject(obj)
            synchronized(keyMap) { keyMap.add(keySelector(obj), obj) }
        } else {
            updateObject(obj)
            synchronized(keyMap) {
                val key = keySelector(obj)
                val list = keyMap.getList(key)
                // If the key's list already contains obj (by equals), the map is left as it is.
                if (list == null || !list.contains(obj)) {
                    // Same pk under the same key: the old object's slot takes obj, so an old entry
                    // at index 2 becomes obj at index 2.
                    val equalKey = list?.firstOrNull { it.pk == obj.pk }
                    if (equalKey != null) {
                        list?.apply {
                            set(indexOf(equalKey), obj)
                        }
                    } else {
                        // not found under its key: replace it wherever an entity with the same pk is stored
                        keyMap.keys().forEach { key ->
                            val subList = keyMap.getList(key)
                            // A match stays in the list where it was found, even when
                            // keySelector(obj) now gives another key.
                            subList?.forEach { other ->
                                if (other.pk == obj.pk) {
                                    subList.set(subList.indexOf(other), obj);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    fun insert(obj: T) {
        // Unlike put, no pk check is made, and the map changes before addObject runs.
        synchronized(keyMap) {
            keyMap.add(keySelector(obj), obj)
        }
        addObject(obj)
    }
    fun delete(obj: T) {
        synchronized(keyMap) {
            val key = keySelector(obj)
            // Only the list for the entity's current key is searched. removeObject then runs
            // outside the lock.
            keyMap.getList(key)?.remove(obj)
        }
        removeObject(obj)
    }

    /**
     * Returns the entities which have the given key, or null if there are none.
     */
    fun getByKey(key: KEY): List<T>? {
        return keyMap.getList(key)
    }

    /**
     * Returns a new list of all entities which pass the given filter.
     */
    fun filter(filter: T.() -> Boolean): List<T> {
        val result = arrayListOf<T>()
        // Holding the lock stops put, insert and delete from editing lists while they are being
        // walked.
        synchronized(keyMap) {
            keyMap.keys().forEach { key ->
                keyMap.getList(key)?.forEach { entity ->
                    if (filter(entity)) {
                        result.add(entity)
                    }
                }
            }
        }
        return result
    }
}
