/*
 * Extends EntityCache for primary-keyed records with getBatch, which takes an integer, plus
 * addSubobject and removeSubobject, which the merger classes call.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.model.db.PrimaryKeyed
import com.prilelia.desktop.persistency.EntityCache

/**
 * Represents a cache of database objects.
 */
interface DatabaseObjectsCache<T : PrimaryKeyed> : EntityCache<T> {

    fun getBatch(batch: Int): List<T>

    fun addSubobject(obj: T)

    fun removeSubobject(obj: T)
}
