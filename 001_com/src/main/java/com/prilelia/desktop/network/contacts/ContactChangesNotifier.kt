/*
 * Delivers a ContactSyncChanges value to a ContactChangeListener by calling its onChanged method
 * from the handle override of AsyncConsumer.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.foundation.AsyncConsumer

/**
 * Notifies of contact changes.
 */
class ContactChangesNotifier : AsyncConsumer<ContactChangeListener, ContactSyncChanges>() {

    override fun handle(listener: ContactChangeListener, changes: ContactSyncChanges) {
        listener.onChanged(changes)
    }
}
