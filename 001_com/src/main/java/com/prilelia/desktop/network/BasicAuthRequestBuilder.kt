/*
 * Extends WebDavClient so that every request builder it hands out carries HTTP Basic credentials.
 */
package com.prilelia.desktop.network

import com.prilelia.desktop.controller.WebDavClient
import okhttp3.Request
import java.util.Base64

class BasicAuthRequestBuilder(url: String, ignoreSSLErrors: Boolean, private val email: String, private val password: String) : WebDavClient(url, ignoreSSLErrors) {

    override fun newRequestBuilder(): Request.Builder {
        val builder = super.newRequestBuilder()
        val toEncode = "$email:$password"
        // Kotlin's toByteArray uses UTF-8, so "a:b" encodes to YWI6Yg==-style Base64 of those
        // bytes.
        val authString = Base64.getEncoder().encodeToString(toEncode.toByteArray())
        builder.addHeader("Authorization", "Basic $authString")
        return builder
    }
}
