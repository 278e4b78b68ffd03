package com.prilelia.desktop.network

import com.prilelia.desktop.controller.Browser
import com.prilelia.desktop.view.modularlayout.LayoutContext
import java.net.URI

/**
 * Calls a phone number through the system's handler for tel: links.
 */
object PhoneDialer {

    @JvmStatic
    fun dial(number: String, context: LayoutContext) {
        Browser.openURLWithSystemBrowserOrMailComposer(URI("tel", number.replace(" ", ""), null), context)
    }
}
