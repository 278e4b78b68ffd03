/*
 * Marker interface: a SyncItem subtype that adds no members of its own.
 */
package com.prilelia.desktop.network.calengooserver.sync

interface SyncEntity : SyncItem {
}
