package com.prilelia.desktop.model.json

/**
 * A push notification the PrileLia server sends on to a connected device.
 */
class SendNotification {
    var userAccountID: String? = null
    var notificationID: String? = null
    var data: Map<String, String?>? = null
    var title: String? = null
    var body: String? = null
    var sound: String? = null
}
