package com.prilelia.desktop.model.json

/**
 * A mobile device connected to the user's account on the PrileLia server.
 */
class ConnectedDevice {
    var name: String? = null
    var notificationID: String? = null
    var deviceType: DeviceType? = null

    enum class DeviceType {
        ANDROID, IOS
    }

    var creationDate: java.util.Date? = null
}
