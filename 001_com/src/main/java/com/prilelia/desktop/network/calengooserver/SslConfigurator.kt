package com.prilelia.desktop.network.calengooserver

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsParameters
import javax.net.ssl.SSLContext

/**
 * Configures each HTTPS connection of the local sync server with the SSL context's default parameters.
 */
class SslConfigurator(sslContext: SSLContext) : HttpsConfigurator(sslContext) {
    override fun configure(params: HttpsParameters) {
        val engine = sslContext.createSSLEngine()
        params.needClientAuth = false
        params.cipherSuites = engine.enabledCipherSuites
        params.protocols = engine.enabledProtocols
        params.setSSLParameters(sslContext.defaultSSLParameters)
    }
}
