/*
 * Builds the OkHttp client for a WebDavClient so that server authentication challenges are
 * answered with the stored email and password. The SSL setting picks the base client. A dispatcher
 * then chooses digest or basic by the challenge scheme and sits inside a caching decorator, while
 * an interceptor on the same cache can send credentials with later requests.
 */
package com.prilelia.common.http

import com.burgstaller.okhttp.AuthenticationCacheInterceptor
import com.burgstaller.okhttp.CachingAuthenticatorDecorator
import com.burgstaller.okhttp.DispatchingAuthenticator
import com.burgstaller.okhttp.basic.BasicAuthenticator
import com.burgstaller.okhttp.digest.CachingAuthenticator
import com.burgstaller.okhttp.digest.Credentials
import com.burgstaller.okhttp.digest.DigestAuthenticator
import com.prilelia.desktop.controller.WebDavClient
import java.util.concurrent.ConcurrentHashMap
import okhttp3.OkHttpClient

/**
 * WebDavClient that authenticates with the given credentials using digest or basic authentication.
 */
class AuthenticatedHttpClient(url: String,
                              ignoreSSLErrors: Boolean,
                              private val email: String,
                              private val password: String): WebDavClient(url, ignoreSSLErrors) {

    override fun getClient(): OkHttpClient {
        val baseClient = if (isIgnoreSSLErrors()) {
            OkHttpHelper.getTrustAllClient()
        } else {
            OkHttpHelper.getClient()
        }
        val builder = baseClient.newBuilder()
        // The decorator and interceptor must share this one map. Each getClient call starts with
        // an empty cache.
        val authCache: Map<String, CachingAuthenticator> = ConcurrentHashMap()
        val credentials = Credentials(email, password)
        val basicAuthenticator = BasicAuthenticator(credentials)
        val digestAuthenticator = DigestAuthenticator(credentials)
        // Keys are matched against the scheme named in the server's challenge.
        val authenticator = DispatchingAuthenticator.Builder()
                .with("digest", digestAuthenticator)
                .with("basic", basicAuthenticator)
                .build()
        return builder
                .authenticator(CachingAuthenticatorDecorator(authenticator, authCache))
                .addInterceptor(AuthenticationCacheInterceptor(authCache))
                .build()
    }

}
