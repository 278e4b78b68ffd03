/*
 * Orders connected devices by name, and compareValues puts a null name before any non-null one.
 */
package com.prilelia.desktop.network.calengooserver

import com.prilelia.desktop.model.json.ConnectedDevice

class DeviceNameComparator : Comparator<ConnectedDevice> {

	override fun compare(connectedDevice1: ConnectedDevice, connectedDevice2: ConnectedDevice): Int {
		return compareValues(connectedDevice1.name, connectedDevice2.name)
	}
}
