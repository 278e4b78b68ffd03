package com.prilelia.desktop.network.calengooserver

import com.sun.net.httpserver.BasicAuthenticator

/**
 * HTTP basic authentication of a local sync context: the password must be the one of the realm's account.
 */
abstract class PasswordAuthenticator(realm: String) : BasicAuthenticator(realm) {

    abstract fun getPassword(realm: String): String

    override fun checkCredentials(username: String?, password: String?): Boolean {
        return password != null && password == getPassword(realm)
    }
}
