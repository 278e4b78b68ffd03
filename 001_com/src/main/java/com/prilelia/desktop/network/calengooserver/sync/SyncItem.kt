/*
 * Contract for objects that sync: a nullable sync id and a change-stamp setter.
 */
package com.prilelia.desktop.network.calengooserver.sync

interface SyncItem {
    var syncID: String?
    fun setSyncChangeStamp(syncChangeStamp: Long)

    companion object {
        @JvmField
        val syncIds = SyncIds
    }
}
