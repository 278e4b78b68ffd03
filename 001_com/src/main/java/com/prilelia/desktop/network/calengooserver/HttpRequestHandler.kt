/*
 * Bridges the JDK HTTP server to subclasses: the request's method, URI, headers and body are
 * handed to the abstract handle, and its string is sent back as UTF-8 JSON.
 */
package com.prilelia.desktop.network.calengooserver

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.InputStream
import java.net.URI
import java.nio.charset.StandardCharsets

/**
 * A context of the local sync server: answers each request with the JSON text the subclass returns.
 */
abstract class HttpRequestHandler : HttpHandler {

    abstract fun handle(requestMethod: String, requestUri: URI, requestHeaders: Headers, requestBody: InputStream): String

    override fun handle(exchange: HttpExchange) {
        try {
            val response = handle(exchange.requestMethod, exchange.requestURI, exchange.requestHeaders, exchange.requestBody)
                .toByteArray(StandardCharsets.UTF_8)
            exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
            // Every answer has status 200; an empty string is sent with length -1, which means no
            // body.
            exchange.sendResponseHeaders(200, if (response.isEmpty()) -1L else response.size.toLong())
            if (response.isNotEmpty()) {
                exchange.responseBody.write(response)
            }
        } finally {
            // The exchange is closed even when the subclass throws; the exception still propagates
            // to the server.
            exchange.close()
        }
    }
}
