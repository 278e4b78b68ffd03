package com.prilelia.desktop.network.calengooserver

import com.sun.net.httpserver.HttpsServer

/**
 * Called by the local sync server once its HTTPS server is created, before it starts.
 */
interface ServerCallback {
    fun onServerCreated(httpsServer: HttpsServer)
}
