package com.prilelia.desktop.network.calengooserver

import com.prilelia.desktop.model.json.ConnectedDevice
import com.sun.javafx.collections.ObservableListWrapper

/**
 * Loads the list of the devices connected to the account from the server, on first use.
 */
object DeviceListLoader : () -> ObservableListWrapper<ConnectedDevice> {
    override fun invoke(): ObservableListWrapper<ConnectedDevice> {
        return ObservableListWrapper(ArrayList(PrileLiaServerApi.downloadConnectedDevices()))
    }
}
