package com.prilelia.desktop.network.calengooserver

import com.sun.net.httpserver.HttpContext
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsServer

/**
 * The running HTTPS server of the local sync server and the paths of the contexts it serves.
 */
class HttpsServerHolder {
    var server: HttpsServer? = null
    val contexts: MutableList<String> = ArrayList()

    fun addContext(path: String, handler: HttpHandler): HttpContext {
        val context = server!!.createContext(path, handler)
        contexts.add(path)
        return context
    }
}
