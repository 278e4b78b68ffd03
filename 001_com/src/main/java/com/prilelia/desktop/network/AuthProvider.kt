/*
 * Contract for producing an Authorization header value and running authentication.
 */
package com.prilelia.desktop.network

import app.content.UiUtils

interface AuthProvider {
    fun getAuthorizationHeader(): String
    fun authenticate(contentResolver: UiUtils<*>, callJavaSetAuthRequestProperty: Boolean)
}
