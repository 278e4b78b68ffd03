package com.prilelia.desktop.persistency

import com.prilelia.desktop.model.db.PrimaryKeyed

interface EntityCache<T: PrimaryKeyed>
{
    val items: ObservableEntityList<T?>
    fun getByPk(pk: Int): T?
    fun add3(obj: T)
    fun addAll(list: List<T?>)
    fun remove3(obj: T)
}
