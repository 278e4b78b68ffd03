package com.prilelia.desktop.foundation

import com.prilelia.common.formatting.ListSyncCallback

class SyncDiffer internal constructor(private val added: ArrayList<Any>, private val removed: ArrayList<Any>) : ListSyncCallback<Any, Any> {
    override fun onAdded(received: Any) { added.add(received) }
    override fun onUpdated(received: Any, inDb: Any) = Unit
    override fun onRemoved(inDb: Any) { removed.add(inDb) }
    override fun matches(received: Any, inDb: Any) = received === inDb
}
