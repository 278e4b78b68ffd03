/*
 * Single-method callback that receives the change flags of a contact sync.
 */
package com.prilelia.desktop.network.contacts

fun interface ContactChangeListener {
    fun onChanged(changes: ContactSyncChanges)
}
