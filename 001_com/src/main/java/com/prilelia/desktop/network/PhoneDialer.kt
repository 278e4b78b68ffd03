package com.prilelia.desktop.network

import com.prilelia.desktop.network.calengooserver.ConnectedDevicesOpener
import com.prilelia.desktop.view.modularlayout.LayoutContext

/**
 * Calls a phone number on a connected phone: the one paired (or the one chosen) gets the number through the app server.
 */
object PhoneDialer {

    @JvmStatic
    fun dial(number: String, context: LayoutContext) {
        ConnectedDevicesOpener(context, number).invoke()
    }
}
