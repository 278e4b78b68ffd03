/*
 * Contract for an entity cache: observable items, lookup by pk, save, bulk add and remove.
 */
package com.prilelia.desktop.persistency

import com.prilelia.desktop.model.db.PrimaryKeyed

interface EntityCache<T: PrimaryKeyed>
{
    val items: ObservableEntityList<T>
    fun getByPk(pk: Int): T?
    fun save(obj: T)
    fun addAll(list: List<T>)
    fun remove(obj: T)
}
