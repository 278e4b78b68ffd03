/*
 * A callback given the chosen device, which passes its stored action string and the layout context
 * to callDevice to push a call request.
 */
package com.prilelia.desktop.network.calengooserver

import com.prilelia.desktop.model.json.ConnectedDevice
import com.prilelia.desktop.view.modularlayout.LayoutContext

class DeviceActionHandler(private val action: String, private val programSettings: LayoutContext) : (ConnectedDevice) -> Unit {

	override fun invoke(device: ConnectedDevice) {
		PrileLiaServerApi.callDevice(action, device, programSettings)
	}

}
