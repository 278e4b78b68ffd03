/*
 * Wraps a nullable, reassignable list of ConnectedDevice entries, null by default.
 */
package com.prilelia.desktop.model.json

class ListConnectedDevices(
    var devices: List<ConnectedDevice>? = null
)
