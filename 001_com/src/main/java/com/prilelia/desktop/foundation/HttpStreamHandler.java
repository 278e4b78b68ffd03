/*
 * HTTP handler that uses the JDK's built-in handler, except while
 * DialogUtils.connectionOverrideCount is positive. During that time every URL gets
 * DialogUtils.createOverrideConnection(), and the URL and proxy are ignored.
 */
package com.prilelia.desktop.foundation;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

import sun.net.www.protocol.http.Handler;

final class HttpStreamHandler extends Handler {

    private HttpUrlStreamHandlerFactory factory;

    HttpStreamHandler(HttpUrlStreamHandlerFactory factory) {
        this.factory = factory;
    }

    protected final URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        if (DialogUtils.connectionOverrideCount > 0) {
            return DialogUtils.createOverrideConnection();
        }
        return super.openConnection(url, proxy);
    }
}
