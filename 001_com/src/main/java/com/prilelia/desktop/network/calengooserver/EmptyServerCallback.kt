/*
 * Implements ServerCallback with a hook that does nothing with the created server.
 */
package com.prilelia.desktop.network.calengooserver

import com.sun.net.httpserver.HttpsServer

class EmptyServerCallback : ServerCallback {
    override fun onServerCreated(httpsServer: HttpsServer) {
    }
}
