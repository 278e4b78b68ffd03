/*
 * Builds string sync ids for SyncItem objects. The system-id prefix is created once from the clock
 * and stored as a property, so every later id from the same installation shares it.
 */
package com.prilelia.desktop.network.calengooserver.sync

import com.prilelia.desktop.model.db.PrimaryKeyed
import com.prilelia.desktop.persistency.PropertyUtils

object SyncIds {
    /**
     * Encodes a non-negative number in base 62, most significant digit first. For example, 62
     * yields "10". The do-while loop makes 0 yield "0" rather than an empty string.
     */
    private fun encodeBase62(n: Long): String {
        var value = n
        val alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray()
        val sb = StringBuilder()
        do {
            sb.insert(0, alphabet[(value % alphabet.size).toInt()])
            value /= alphabet.size
        } while (value > 0)
        return sb.toString()
    }

    // Format: <system id>_<upper case letters of the class name>_<primary key>_<base-62 timestamp>
    fun generateSyncId(syncItem: SyncItem): String {
        var systemId = PropertyUtils.getProperty("localsyncsystemid")
        if (systemId == null) {
            systemId = encodeBase62(System.currentTimeMillis())
            PropertyUtils.setProperty("localsyncsystemid", systemId)
        }

        // Keeps only the capital letters of the runtime class name, so a class named CalendarEvent
        // gives "CE".
        val simpleName = syncItem::class.java.simpleName.filter { it.isUpperCase() }

        var fk = ""
        // Items that are not PrimaryKeyed leave the key part empty, which produces two adjacent
        // underscores.
        if (syncItem is PrimaryKeyed) {
            val syncItem = syncItem as PrimaryKeyed
            fk = syncItem.getPk().toString()
        }

        // The trailing timestamp separates ids made for the same item at different milliseconds.
        return "${systemId}_${simpleName}_${fk}_${encodeBase62(System.currentTimeMillis())}"
    }

    /**
     * Exposed as a static method for Java callers. It returns null when the item is null.
     */
    @JvmStatic
    fun syncIdOf(syncItem: SyncItem?) = syncItem?.syncID
}
