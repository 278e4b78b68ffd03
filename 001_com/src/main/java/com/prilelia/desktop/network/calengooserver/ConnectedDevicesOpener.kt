/*
 * A callback that asks the user for a connected device, then hands its title string to callDevice
 * for that device.
 */
package com.prilelia.desktop.network.calengooserver

import com.prilelia.desktop.view.modularlayout.LayoutContext

class ConnectedDevicesOpener(private val programSettings: LayoutContext, private val title: String) : () -> Unit {
	override fun invoke() {
		PrileLiaServerApi.chooseDevice(programSettings, DeviceActionHandler(title, programSettings))
	}
}
