/*
 * Mutable flags telling whether a sync changed groups or downloaded contacts; both start false.
 */
package com.prilelia.desktop.network.contacts

class ContactSyncChanges(
    var groupsChanged: Boolean = false,
    var downloadedContacts: Boolean = false
)
