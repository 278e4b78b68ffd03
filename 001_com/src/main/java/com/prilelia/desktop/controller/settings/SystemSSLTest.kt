/*
 * Shows in a JavaFX text area the certificates seen when connecting over TLS to a host on port
 * 443. checkSSLConnection starts a background thread that opens the socket and runs the handshake.
 * When the handshake completes, a listener collects the peer's X.509 certificates and then the
 * trust anchors from the JRE's cacerts key store into one string. Both that result and any
 * connection error reach the text area through Platform.runLater, because the work runs off the
 * JavaFX application thread.
 */
package com.prilelia.desktop.controller.settings

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.InetAddress
import java.security.InvalidAlgorithmParameterException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.security.cert.PKIXParameters
import java.security.cert.X509Certificate

import javafx.application.Platform
import javafx.scene.control.TextArea

import javax.net.ssl.HandshakeCompletedEvent
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

class SystemSSLTest : TextArea() {

    /**
     * Opens an SSL connection to the given address on port 443 in a background thread
     * and shows the peer and trusted certificates in this text area.
     */
    fun checkSSLConnection(item: InetAddress) {
        // Connecting and handshaking block on the network, so they run on a new thread instead of
        // the caller's.
        Thread { connectAndHandshake(item, this) }.start()
    }

    private fun logHandshake(
        socket: SSLSocket,
        textArea: SystemSSLTest,
        event: HandshakeCompletedEvent
    ) {
        val builder = StringBuilder()
        builder.append("SSL connection:\n")
        for (c in socket.session.peerCertificates) {
            when (c) {
                is X509Certificate -> {
                    // Certificates of any other type are skipped.
                    builder.append("Cert: $c\n")
                }
            }
        }
        try {
            val filename = System.getProperty("java.home") +
                    "/lib/security/cacerts".replace('/', File.separatorChar)
            val stream = FileInputStream(filename)
            val ks = KeyStore.getInstance(KeyStore.getDefaultType())
            ks.load(stream, "changeit".toCharArray())
            val pkixParams = PKIXParameters(ks)
            builder.append("Trusted certificates:\n")
            // If opening or loading the key store fails, the catch blocks drop the error and the
            // text shows only the peer certificates.
            for (trustAnchor in pkixParams.trustAnchors) {
                builder.append("Cert: ${trustAnchor.trustedCert}\n")
            }
        } catch (e: CertificateException) {
        } catch (e: KeyStoreException) {
        } catch (e: NoSuchAlgorithmException) {
        } catch (e: InvalidAlgorithmParameterException) {
        } catch (e: IOException) {
        }
        Platform.runLater { textArea.text = builder.toString() }
    }

    private fun connectAndHandshake(item: InetAddress, textArea: SystemSSLTest) {
        try {
            val sslsocketfactory = SSLSocketFactory.getDefault() as SSLSocketFactory
            val sslsocket = sslsocketfactory.createSocket(item, 443) as SSLSocket
            sslsocket.addHandshakeCompletedListener { event ->
                logHandshake(sslsocket, textArea, event)
            }
            // Blocks until the handshake finishes. On success the listener above fires, and on
            // failure the exception goes to the catch below.
            sslsocket.startHandshake()
        } catch (e: Exception) {
            e.printStackTrace()
            Platform.runLater { textArea.text = e.localizedMessage }
        }
    }
}
