/*
 * HTTPS version of HttpStreamHandler. While DialogUtils.connectionOverrideCount is positive it
 * returns the override connection; otherwise it returns the JDK's normal HTTPS connection.
 */
package com.prilelia.desktop.foundation;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

import sun.net.www.protocol.https.Handler;

final class HttpsStreamHandler extends Handler {

    private HttpUrlStreamHandlerFactory factory;

    HttpsStreamHandler(HttpUrlStreamHandlerFactory factory) {
        this.factory = factory;
    }

    protected final URLConnection openConnection(URL url, Proxy proxy) {
        if (DialogUtils.connectionOverrideCount > 0) {
            return DialogUtils.createOverrideConnection();
        }
        try {
            return super.openConnection(url, proxy);
        } catch (IOException e) {
            // This override declares no checked exception, so an IOException from the default
            // handler is rethrown wrapped in UncheckedIOException.
            throw new UncheckedIOException(e);
        }
    }
}
