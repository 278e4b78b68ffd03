/*
 * Records the items a list sync reports as added or removed into caller-supplied lists, and
 * ignores updates.
 */
package com.prilelia.desktop.foundation

import com.prilelia.common.formatting.ListSyncCallback

class SyncDiffer<T> internal constructor(private val added: ArrayList<T>, private val removed: ArrayList<T>) : ListSyncCallback<T, T> {
    override fun onAdded(received: T & Any) { added.add(received) }
    override fun onUpdated(received: T & Any, inDb: T & Any) = Unit
    override fun onRemoved(inDb: T & Any) { removed.add(inDb) }
    /**
     * Matching is by identity, so an equal but distinct object counts as one removal plus one
     * addition.
     */
    override fun matches(received: T & Any, inDb: T & Any) = received === inDb
}
