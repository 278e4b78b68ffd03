/*
 * Makes EWS requests authenticate with a bearer token: each request being prepared gets an
 * Authorization header carrying the stored access token.
 */
package com.prilelia.common.exchange

import microsoft.exchange.webservices.data.core.request.HttpWebRequest
import microsoft.exchange.webservices.data.credential.ExchangeCredentials

class BearerTokenCredentials(private val accessToken: String): ExchangeCredentials() {
    override fun prepareWebRequest(client: HttpWebRequest?) {
        // A null client or null header map leaves the request unchanged.
        client?.headers?.set("Authorization", "Bearer $accessToken");
    }
}
