package com.prilelia.desktop.network.contacts

interface ContactChangeListener {
    fun onChanged(changes: ContactSyncChanges)
}
