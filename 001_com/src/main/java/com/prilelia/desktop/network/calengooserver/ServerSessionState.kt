/*
 * Holds a username and password for a session, both null until assigned.
 */
package com.prilelia.desktop.network.calengooserver

class ServerSessionState(private var listener: HttpRequestHandler) {
    var username: String? = null
    var password: String? = null
}
